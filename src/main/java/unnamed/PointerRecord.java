/*
 * Abstract record whose fields live in native memory at an int handle, not in a Java array. Each
 * typed getter and setter reads or writes at a byte offset from that handle through ByteArrays,
 * while bulk copies go through PointerUtil. Subclasses supply length(), which sets how much
 * toByteArray copies. Two records are equal when they share a handle, whatever their class.
 */
package unnamed;

public abstract class PointerRecord extends BinaryBuffer {
  /**
   * Native address every accessor works from; it is set by the constructor and subclasses may
   * change it.
   */
  protected int handle;

  public PointerRecord(int h) {
    handle = h;
  }

  protected final boolean getBoolean(int offset) {
    return ByteArrays.getBooleanFromPointer(handle, offset);
  }
  protected final byte getByte(int offset) {
    return ByteArrays.getByteFromPointer(handle, offset);
  }
  protected final char getChar(int offset) {
    return ByteArrays.getCharFromPointer(handle, offset);
  }
  protected final short getShort(int offset) {
    return ByteArrays.getShortFromPointer(handle, offset);
  }
  protected final int getInt(int offset) {
    return ByteArrays.getIntFromPointer(handle, offset);
  }
  protected final long getLong(int offset) {
    return ByteArrays.getLongFromPointer(handle, offset);
  }
  protected final float getFloat(int offset) {
    return ByteArrays.getFloatFromPointer(handle, offset);
  }
  protected final double getDouble(int offset) {
    return ByteArrays.getDoubleFromPointer(handle, offset);
  }

  protected final void setBoolean(int offset, boolean v) {
    ByteArrays.setBooleanInPointer(handle, offset, v);
  }
  protected final void setByte(int offset, byte v) {
    ByteArrays.setByteInPointer(handle, offset, v);
  }
  protected final void setChar(int offset, char v) {
    ByteArrays.setCharInPointer(handle, offset, v);
  }
  protected final void setShort(int offset, short v) {
    ByteArrays.setShortInPointer(handle, offset, v);
  }
  protected final void setInt(int offset, int v) {
    ByteArrays.setIntInPointer(handle, offset, v);
  }
  protected final void setLong(int offset, long v) {
    ByteArrays.setLongInPointer(handle, offset, v);
  }
  protected final void setFloat(int offset, float v) {
    ByteArrays.setFloatInPointer(handle, offset, v);
  }
  protected final void setDouble(int offset, double v) {
    ByteArrays.setDoubleInPointer(handle, offset, v);
  }

  /**
   * Copies all of buf to handle plus offset; a null buf throws NullPointerException at buf.length.
   */
  protected void setBytes(int offset, byte[] buf) {
    PointerUtil.copyArrayToPointer(buf, 0, handle, offset, buf.length);
  }

  /**
   * Takes a full copy of buf through getBytes(0, length()) and then writes that copy here at
   * offset.
   */
  protected void setBuffer(int offset, BinaryBuffer buf) {
    setBytes(offset, buf.getBytes(0, buf.length()));
  }

  /**
   * Returns a new array of len bytes copied from handle plus offset; a negative len throws
   * NegativeArraySizeException before any copy.
   */
  public byte[] getBytes(int offset, int len) {
    byte[] buf = new byte[len];
    PointerUtil.copyPointerToArray(handle, offset, buf, 0, len);
    return buf;
  }

  public byte[] toByteArray() {
    return getBytes(0, length());
  }

  public abstract int length();

  public final int getHandle() {
    return handle;
  }

  /**
   * Since && binds tighter than ||, this reads as same object, or a non-null PointerRecord with an
   * equal handle.
   */
  public boolean equals(Object obj) {
    return this == obj ||
      (obj != null && (obj instanceof PointerRecord)) &&
      handle == ((PointerRecord)obj).handle;
  }
}
