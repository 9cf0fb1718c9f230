package unnamed;

/**
 * Static native access to a library's symbol table; this class cannot be instantiated. A
 * CountSymbols status of 0 is treated as success.
 */
public class NativeSymbols implements
		Lookupable,
		FragManagerLib,
		NativeLibraryHandle {

	private NativeSymbols() {}

	/**
	 * Stores the number of symbols of a library in <i>count</i>[0].
	 */
	public static native short CountSymbols(int libraryHandle, int[] count);

	/**
	 * Reads the symbol at the given index of a library.
	 */
	public static native short GetIndSymbol(int libraryHandle, int index, byte outName[], int[] outEntryPoint, byte scratchVar[]);
}
