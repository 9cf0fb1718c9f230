package unnamed;

/**
 * A 24-byte native record.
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
	public final void setIntAt0(int value)
	{
		setInt(0, value);
	}
	/**
	 * Stores an int at offset 4.
	 *
	 * @param	value	Value to store.
	 */
	public final void setIntAt4(int value)
	{
		setInt(4, value);
	}
	/**
	 * Stores an int at offset 8.
	 *
	 * @param	value	Value to store.
	 */
	public final void setIntAt8(int value)
	{
		setInt(8, value);
	}
	/**
	 * Stores an int at offset 12.
	 *
	 * @param	value	Value to store.
	 */
	public final void setIntAt12(int value)
	{
		setInt(12, value);
	}
	/**
	 * Stores an int at offset 16.
	 *
	 * @param	value	Value to store.
	 */
	public final void setIntAt16(int value)
	{
		setInt(16, value);
	}
	/**
	 * Stores a byte at offset 20.
	 *
	 * @param	value	Value to store.
	 */
	public final void setByteAt20(byte value)
	{
		setByte(20, value);
	}
	/**
	 * Stores a byte at offset 21.
	 *
	 * @param	value	Value to store.
	 */
	public final void setByteAt21(byte value)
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
