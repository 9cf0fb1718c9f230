/*
 * Implements BinaryBuffer over a byte array whose size is fixed at construction. Single bytes are
 * read and written directly, while booleans and multi-byte values go through ByteArrays helpers at
 * the same position. getBytes and toByteArray return new arrays, but getData returns the backing
 * array itself, so writes through it change the buffer.
 */
package unnamed;

public abstract class ByteArrayBuffer extends BinaryBuffer {
	protected byte[] data;

	protected ByteArrayBuffer(int capacity) {
		data = new byte[capacity];
	}
	
	protected final boolean getBoolean(int position) {
		return ByteArrays.getBooleanFromArray(data, position);
	}

	protected final byte getByte(int position) {
		return data[position];
	}

	protected final char getChar(int position) {
		return ByteArrays.getCharFromArray(data, position);
	}

	protected final short getShort(int position) {
		return ByteArrays.getShortFromArray(data, position);
	}

	protected final int getInt(int position) {
		return ByteArrays.getIntFromArray(data, position);
	}

	protected final long getLong(int position) {
		return ByteArrays.getLongFromArray(data, position);
	}

	protected final float getFloat(int position) {
		return ByteArrays.getFloatFromArray(data, position);
	}

	protected final double getDouble(int position) {
		return ByteArrays.getDoubleFromArray(data, position);
	}

	protected final void setBoolean(int position, boolean value) {
		ByteArrays.setBooleanInArray(data, position, value);
	}

	protected final void setByte(int position, byte value) {
		data[position] = value;
	}

	protected final void setChar(int position, char value) {
		ByteArrays.setCharInArray(data, position, value);
	}

	protected final void setShort(int position, short value) {
		ByteArrays.setShortInArray(data, position, value);
	}

	protected final void setInt(int position, int value) {
		ByteArrays.setIntInArray(data, position, value);
	}

	protected final void setLong(int position, long value) {
		ByteArrays.setLongInArray(data, position, value);
	}

	protected final void setFloat(int position, float value) {
		ByteArrays.setFloatInArray(data, position, value);
	}

	protected final void setDouble(int position, double value) {
		ByteArrays.setDoubleInArray(data, position, value);
	}
	
	/**
	 * Copies one byte at a time with no check of its own. If values overruns the array, the bytes
	 * that fit are written before an ArrayIndexOutOfBoundsException is thrown.
	 */
	protected void setBytes(int position, byte[] values) {
		int n = values.length;
		for (int i = 0; i < n; i++)
			data[position + i] = values[i];
	}
	
	/**
	 * The source is first copied out whole through getBytes and then written in from position.
	 */
	protected void setBuffer(int position, BinaryBuffer buffer) {
		int n = buffer.length();
		byte[] bytes = buffer.getBytes(0, n);
		for (int i = 0; i < n; i++)
			data[position + i] = bytes[i];
	}

	public byte[] getBytes(int position, int length) {
		byte[] result = new byte[length];
		int n = length;
		for (int i = 0; i < n; i++)
			result[i] = data[position + i];
		return result;
	}

	public byte[] toByteArray() {
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			result[i] = data[i];
		return result;
	}

	public final byte[] getData() {
		return data;
	}

	/**
	 * This is the capacity given at construction, not a count of bytes written.
	 */
	public final int length() {
		return data.length;
	}
}
