/*
 * Declares a store of primitive values addressed by byte position. The typed getters and setters
 * are protected for subclasses, while bulk byte export, whole-array copy and length are public.
 */
package unnamed;

public abstract class BinaryBuffer {
	protected BinaryBuffer() {}

	protected abstract boolean getBoolean(int position);
	protected abstract byte getByte(int position);
	protected abstract char getChar(int position);
	protected abstract short getShort(int position);
	protected abstract int getInt(int position);
	protected abstract long getLong(int position);
	protected abstract float getFloat(int position);
	protected abstract double getDouble(int position);
	
	protected abstract void setBoolean(int position, boolean value);
	protected abstract void setByte(int position, byte value);
	protected abstract void setChar(int position, char value);
	protected abstract void setShort(int position, short value);
	protected abstract void setInt(int position, int value);
	protected abstract void setLong(int position, long value);
	protected abstract void setFloat(int position, float value);
	protected abstract void setDouble(int position, double value);
	
	/**
	 * Copies another buffer's whole content in, starting at position.
	 */
	protected abstract void setBuffer(int position, BinaryBuffer value);
	protected abstract void setBytes(int position, byte[] values);
	
	public abstract byte[] getBytes(int position, int length);
	public abstract byte[] toByteArray();
	public abstract int length();
}
