package unnamed;

/**
 * Fields sit at fixed byte offsets: the callBack routine int at 8, and the qLength, qHead and qTail
 * shorts at 30, 32 and 34.
 */
public class PacketRecord extends PointerRecord {
	public static final int SIZE = 1060;
	public PacketRecord(int handle) {
		super(handle);
	}

	public final void setCallBack(int routine) {
		setInt(8, routine);
	}
	public final short getQLength() {
		return getShort(30);
	}
	public final void setQLength(short length) {
		setShort(30, length);
	}
	public final short getQHead() {
		return getShort(32);
	}
	public final short getQTail() {
		return getShort(34);
	}
	/**
	 * Returns the constant SIZE, not the qLength field.
	 */
	public int length() {
		return SIZE;
	}

}
