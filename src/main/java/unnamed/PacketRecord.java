package unnamed;

/**
 * Fields sit at fixed byte offsets: the type int at 8, and the status, count and length shorts at
 * 30, 32 and 34.
 */
public class PacketRecord extends PointerRecord {
	public static final int TYPE_ID = 1060;
	public PacketRecord(int handle) {
		super(handle);
	}

	public final void setType(int fd) {
		setInt(8, fd);
	}
	public final short getStatus() {
		return getShort(30);
	}
	public final void setStatus(short statIn) {
		setShort(30, statIn);
	}
	public final short getCount() {
		return getShort(32);
	}
	public final short getLength() {
		return getShort(34);
	}
	/**
	 * Returns the constant TYPE_ID, not the length field.
	 */
	public int length() {
		return TYPE_ID;
	}

}
