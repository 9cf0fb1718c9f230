/*
 * Eight-byte command record: a short command code at offset 0, a short first parameter at 2 and an
 * int second parameter at 4; it starts zeroed or is copied from another buffer.
 */
package unnamed;

public class SndCommand extends ByteArrayBuffer {
  public static final int SIZE = 8;

  public SndCommand() {
    super(SIZE);
  }

  public SndCommand(BinaryBuffer buf, int offset) {
    super(SIZE);
    setBytes(0, buf.getBytes(offset, SIZE));
  }

  protected SndCommand(int size) {
    super(size);
  }

  public final short getCmd() {
    return getShort(0);
  }
  public final void setCmd(short v) {
    setShort(0, v);
  }

  public final short getParam1() {
    return getShort(2);
  }
  public final void setParam1(short v) {
    setShort(2, v);
  }

  public final int getParam2() {
    return getInt(4);
  }
  public final void setParam2(int v) {
    setInt(4, v);
  }

  public long getLong() {
    return getLong(0);
  }
}
