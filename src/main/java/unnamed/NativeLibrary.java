package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Native libraries and symbols
 *
 */
public class NativeLibrary implements ResourceLookup
{
	/** Native library handle. */
	private int handle;
	/** Manager zone. */
	private int zone;
	/** Auto-unload flag. */
	private boolean autoUnload;
	/** Name, if this is a named library. */
	private String name;

	/**
	 * Constructor a nameless library.
	 *
	 * @param	handle	Library handle.
	 */
	public NativeLibrary (int handle, boolean autoUnload)
	{
		this (handle, autoUnload, null);
	}

	/**
	 * Constructor a named library.
	 *
	 * @param	handle	Library handle.
	 * @param	name	Descriptive name of the library.
	 */
	public NativeLibrary (int handle, boolean autoUnload, String name)
	{
		this.handle = handle;
		this.zone = currentZone();
		this.autoUnload = autoUnload;
		this.name = name;
	}

	/**
	 * Predicate indicating whether or not the library is loaded.
	 *
	 * @return	true if ready (that is, loaded).
	 */
	public boolean isReady ()
	{
		return handle != 0;
	}

	/**
	 * Get the name of the library.
	 *
	 * @return	name of the library.
	 */
	public String getDescription()
	{
		return name;
	}

	/**
	 * Return an enumeration of the symbols in the library.
	 *
	 * @return	enumeration of symbols in the library.
	 */
	public Enumeration elements () {
		return new SymbolEnumerator();
	}

	/**
	 * Find the id of the given symbol in this library, or throw an exception.
	 *
	 * @param	name	symbol name to be looked up.
	 * @return	id of symbol.
	 * @exception	LinkageError	if symbol not found.
	 */
	public int lookupId(String name)
	{
		// findMethod returns 0 for a missing symbol, so 0 is never a valid id.
		int id = findMethod(name);

		if (id != 0)
			return id;

		throw new LinkageError("symbol (" + name + ") not found in library " + this.name);
	}

	/**
	 * Get an id for the function symbol with the given name.
	 * If the symbol cannot be found, return 0.
	 *
	 * @param	name	the name of the symbol to obtain an id for
	 * @return	the id of the named symbol
	 */
	private native int findMethod(String name);

	/**
	 * Get an id for the data symbol with the given name.
	 * If the symbol cannot be found, return 0.
	 *
	 * @param	name	the name of the symbol to obtain an id for
	 * @return	the id of the named symbol
	 */
	private native int findData(String name);

	/**
	 * Get the current manager zone number.
	 */
	private static native int currentZone();

	/**
	 * Native cleanup when the object is collected.
	 */
	protected native void finalize() throws Exception;

	/**
	 * Retrieve handle for the given library.
	 *
	 * @param	library	library we wish to look up.
	 * @return	handle for the library.
	 */
	static int handleOf(NativeLibrary library)
	{
		return library.handle;
	}

	/**
	 * Enumerate symbols in a library.
	 */
	class SymbolEnumerator implements Enumeration {
      		/** Library owning the symbol table. */
		private final NativeLibrary owner;
		/** Index of next symbol to return. */
		int index;
		/** Symbol count. */
		int count;
		/** Scratch buffer to store symbol name. */
		byte nameBuffer[];

		/** Construct a symbol enumerator. */
		SymbolEnumerator() {
			owner = NativeLibrary.this;
			index = 0;
			count = -1;
			// 256 bytes hold one length byte plus up to 255 characters.
			nameBuffer = new byte[0x100];
			// Find out how many symbols there are.
			if (isReady()) {
				int[] countBuffer = new int[1];
				if (NativeSymbols.CountSymbols(handleOf(NativeLibrary.this), countBuffer) == 0) {
					count = countBuffer[0];
				}
			}
		}
		public boolean hasMoreElements() {
			return owner.isReady() ? index < count : false;
		}
		public Object nextElement() {
			if (owner.isReady() && index < count) {
				// index advances before the name is copied. Past the end, nextElement throws
				// NoSuchElementException.
				NativeSymbols.GetIndSymbol(handleOf(owner), index++, nameBuffer, null, null);
				// The name buffer holds a length byte followed by the characters.
				byte symbol[] = new byte[nameBuffer[0] & 0xFF];
				System.arraycopy(nameBuffer, 1, symbol, 0, symbol.length);
				// Uses the platform default charset.
				return new String(symbol);
			} else {
				throw new NoSuchElementException();
			}
		}
	}
}
