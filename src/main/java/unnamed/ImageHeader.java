package unnamed;

/**
 * A 24-byte native sound header.
 */
public class ImageHeader extends PointerRecord {

	/**
	 * Ints are at offsets 0, 4, 8, 12 and 16, and bytes at 20 and 21. Bytes 22 and 23 have no
	 * setter. Setters write through the referenced address.
	 */
	public static final int SIZE = 24;

	/**
	 * Constructor for reference types.
	 *
	 * @param	address	Address of referenced object.
	 */
	public ImageHeader(int address)
	{
		super(address);
	}
	/**
	 * Stores an int at offset 0.
	 *
	 * @param	value	Value to store.
	 */
	public final void setSamplePtr(int value)
	{
		setInt(0, value);
	}
	/**
	 * Stores an int at offset 4.
	 *
	 * @param	value	Value to store.
	 */
	public final void setLength(int value)
	{
		setInt(4, value);
	}
	/**
	 * Stores an int at offset 8.
	 *
	 * @param	value	Value to store.
	 */
	public final void setSampleRate(int value)
	{
		setInt(8, value);
	}
	/**
	 * Stores an int at offset 12.
	 *
	 * @param	value	Value to store.
	 */
	public final void setLoopStart(int value)
	{
		setInt(12, value);
	}
	/**
	 * Stores an int at offset 16.
	 *
	 * @param	value	Value to store.
	 */
	public final void setLoopEnd(int value)
	{
		setInt(16, value);
	}
	/**
	 * Stores a byte at offset 20.
	 *
	 * @param	value	Value to store.
	 */
	public final void setEncode(byte value)
	{
		setByte(20, value);
	}
	/**
	 * Stores a byte at offset 21.
	 *
	 * @param	value	Value to store.
	 */
	public final void setBaseFrequency(byte value)
	{
		setByte(21, value);
	}
	/**
	 * Return the size of the record.
	 *
	 * @return	    Size (in bytes).
	 */
	public int length ()
	{
		return SIZE;
	}
}
