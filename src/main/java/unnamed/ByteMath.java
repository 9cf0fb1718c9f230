package unnamed;

import sun.audio.CCITT.ULawToLinear;

/**
 * ITU-T G.711 conversions between 8-bit u-law or A-law codes and 16-bit linear values.
 */
public class ByteMath {
	private ByteMath() {}

	/** Segment end points of the 14-bit u-law scale, after the bias is added. */
	static final int[] ulawSegmentEnd = {0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF};
	/** Segment end points of the 13-bit A-law scale. */
	static final int[] alawSegmentEnd = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};

	public static int ulawToLinear(byte code) {
		return ULawToLinear.convert(code);
	}

	public static int alawToLinear(byte code) {
		int a = (code ^ 0x55) & 0xFF;
		int t = (a & 0x0F) << 4;
		int seg = (a & 0x70) >> 4;
		if (seg == 0)
			t += 8;
		else
			t = (t + 0x108) << (seg - 1);
		// The sign bit set means a positive value.
		return (a & 0x80) != 0 ? t : -t;
	}

	public static byte linearToUlaw(int linear) {
		int mask = 0xFF;
		int value = linear >> 2;
		if (value < 0) {
			value = -value;
			mask = 0x7F;
		}
		// The 14-bit magnitude is clipped, then biased by 33 so that every segment starts at a
		// power of two.
		if (value > 8159)
			value = 8159;
		value += 33;
		int seg = segmentOf(value, ulawSegmentEnd);
		if (seg >= 8)
			return (byte) (0x7F ^ mask);
		return (byte) (((seg << 4) | ((value >> (seg + 1)) & 0x0F)) ^ mask);
	}

	public static byte linearToAlaw(int linear) {
		int mask = 0xD5;
		int value = linear >> 3;
		if (value < 0) {
			value = -value - 1;
			mask = 0x55;
		}
		int seg = segmentOf(value, alawSegmentEnd);
		if (seg >= 8)
			return (byte) (0x7F ^ mask);
		int mantissa = seg < 2 ? (value >> 1) & 0x0F : (value >> seg) & 0x0F;
		return (byte) (((seg << 4) | mantissa) ^ mask);
	}

	public static byte alawToUlaw(byte code) {
		return linearToUlaw(alawToLinear(code));
	}

	static int segmentOf(int value, int[] ends) {
		for (int i = 0; i < ends.length; i++)
			if (value <= ends[i])
				return i;
		return ends.length;
	}
}
