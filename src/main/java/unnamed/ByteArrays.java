/*
 * Stores booleans, chars and numbers as big-endian bytes, most significant byte at the lowest
 * index, in a byte array or at an offset from a native handle. Longs are built from two ints, ints
 * from two shorts, and floats and doubles from their raw bit patterns, so the byte order is
 * settled only in the short methods. Each pointer getter copies just its type's width into a new
 * array with read and decodes it from index 0. Each pointer setter encodes into a new array of
 * that width and copies it out whole with write.
 */
package unnamed;

/**
 * Typed big-endian reads and writes in byte arrays and, through PointerUtil's byte[] copies, in
 * native memory, the byte order of the native records.
 */
public class ByteArrays {
	private ByteArrays() {}

	public static boolean getBooleanFromArray(byte[] a, int pos) {
		// Any non-zero byte reads as true, while setBooleanInArray writes only 1 or 0.
		return a[pos] != 0;
	}

	public static char getCharFromArray(byte[] a, int pos) {
		// The cast keeps all 16 bits unsigned: bytes 0xFF 0xFE give the char 0xFFFE, where
		// getShortFromArray gives -2.
		return (char) getShortFromArray(a, pos);
	}

	public static short getShortFromArray(byte[] a, int pos) {
		// The high byte is shifted as a signed value and so carries the sign; the low byte is
		// masked to stop its sign extension from setting the upper bits. Bytes 0x12 0x34 give
		// 0x1234, and pos + 1 must lie inside the array.
		return (short) ((a[pos] << 8) | (a[pos + 1] & 0xFF));
	}

	public static int getIntFromArray(byte[] a, int pos) {
		// The lower half is masked with 0xFFFF because a negative short would otherwise fill the
		// upper half with ones: shorts 0x0001 and (short) 0x8000 give 0x00018000, not 0xFFFF8000.
		return (getShortFromArray(a, pos) << 16) | (getShortFromArray(a, pos + 2) & 0xFFFF);
	}

	public static long getLongFromArray(byte[] a, int pos) {
		return ((long) getIntFromArray(a, pos) << 32) | (getIntFromArray(a, pos + 4) & 0xFFFFFFFFL);
	}

	public static float getFloatFromArray(byte[] a, int pos) {
		return Float.intBitsToFloat(getIntFromArray(a, pos));
	}

	public static double getDoubleFromArray(byte[] a, int pos) {
		return Double.longBitsToDouble(getLongFromArray(a, pos));
	}

	public static void setBooleanInArray(byte[] a, int pos, boolean v) {
		a[pos] = (byte) (v ? 1 : 0);
	}

	public static void setCharInArray(byte[] a, int pos, char v) {
		setShortInArray(a, pos, (short) v);
	}

	public static void setShortInArray(byte[] a, int pos, short v) {
		// The byte cast keeps only the low eight bits of each shifted value, so 0x1234 is stored
		// as 0x12 then 0x34.
		a[pos] = (byte) (v >> 8);
		a[pos + 1] = (byte) v;
	}

	public static void setIntInArray(byte[] a, int pos, int v) {
		setShortInArray(a, pos, (short) (v >> 16));
		setShortInArray(a, pos + 2, (short) v);
	}

	public static void setLongInArray(byte[] a, int pos, long v) {
		setIntInArray(a, pos, (int) (v >> 32));
		setIntInArray(a, pos + 4, (int) v);
	}

	public static void setFloatInArray(byte[] a, int pos, float v) {
		setIntInArray(a, pos, Float.floatToIntBits(v));
	}

	public static void setDoubleInArray(byte[] a, int pos, double v) {
		setLongInArray(a, pos, Double.doubleToLongBits(v));
	}

	static byte[] read(int handle, int offset, int size) {
		// A negative size makes the allocation throw before anything is copied.
		byte[] a = new byte[size];
		PointerUtil.copyPointerToArray(handle, offset, a, 0, size);
		return a;
	}

	static void write(int handle, int offset, byte[] a) {
		// The whole array is copied, so its length sets how many native bytes are written.
		PointerUtil.copyArrayToPointer(a, 0, handle, offset, a.length);
	}

	public static boolean getBooleanFromPointer(int handle, int offset) {
		return getBooleanFromArray(read(handle, offset, 1), 0);
	}

	public static byte getByteFromPointer(int handle, int offset) {
		return read(handle, offset, 1)[0];
	}

	public static char getCharFromPointer(int handle, int offset) {
		return getCharFromArray(read(handle, offset, 2), 0);
	}

	public static short getShortFromPointer(int handle, int offset) {
		return getShortFromArray(read(handle, offset, 2), 0);
	}

	public static int getIntFromPointer(int handle, int offset) {
		return getIntFromArray(read(handle, offset, 4), 0);
	}

	public static long getLongFromPointer(int handle, int offset) {
		return getLongFromArray(read(handle, offset, 8), 0);
	}

	public static float getFloatFromPointer(int handle, int offset) {
		return getFloatFromArray(read(handle, offset, 4), 0);
	}

	public static double getDoubleFromPointer(int handle, int offset) {
		return getDoubleFromArray(read(handle, offset, 8), 0);
	}

	public static void setBooleanInPointer(int handle, int offset, boolean v) {
		byte[] a = new byte[1];
		setBooleanInArray(a, 0, v);
		write(handle, offset, a);
	}

	public static void setByteInPointer(int handle, int offset, byte v) {
		write(handle, offset, new byte[] {v});
	}

	public static void setCharInPointer(int handle, int offset, char v) {
		byte[] a = new byte[2];
		setCharInArray(a, 0, v);
		write(handle, offset, a);
	}

	public static void setShortInPointer(int handle, int offset, short v) {
		byte[] a = new byte[2];
		setShortInArray(a, 0, v);
		write(handle, offset, a);
	}

	public static void setIntInPointer(int handle, int offset, int v) {
		byte[] a = new byte[4];
		setIntInArray(a, 0, v);
		write(handle, offset, a);
	}

	public static void setLongInPointer(int handle, int offset, long v) {
		byte[] a = new byte[8];
		setLongInArray(a, 0, v);
		write(handle, offset, a);
	}

	public static void setFloatInPointer(int handle, int offset, float v) {
		byte[] a = new byte[4];
		setFloatInArray(a, 0, v);
		write(handle, offset, a);
	}

	public static void setDoubleInPointer(int handle, int offset, double v) {
		byte[] a = new byte[8];
		setDoubleInArray(a, 0, v);
		write(handle, offset, a);
	}
}
