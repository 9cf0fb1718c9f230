/*
 * A fixed 24-byte record that starts zeroed or is copied from another buffer at an offset, and
 * reads its busy flag from byte 12.
 */
package unnamed;

public class ChannelStatus extends ByteArrayBuffer {
  public static final int SIZE = 24;

  public ChannelStatus() {
    super(SIZE);
  }

  public ChannelStatus(BinaryBuffer buf, int offset) {
    super(SIZE);
    setBytes(0, buf.getBytes(offset, SIZE));
  }

  protected ChannelStatus(int size) {
    super(size);
  }

  public final boolean isBusy() {
    return getBoolean(12);
  }
}
