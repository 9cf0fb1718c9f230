package unnamed;

/**
 * Adaptive differential coder with four-bit code words.
 *
 */
public class SubbandCoder extends AdaptiveCodec
{
	/** Quantization thresholds for differential quantizer output. */
	static final short THRESHOLDS[] = {
		-124,
		80, 178, 246, 300, 349, 400};
	/** Quantization steps. */
	static final short STEPS[] = {
		-2048,
		4, 135, 213, 273, 323, 373, 425, 425, 373, 323, 273, 213, 135, 4, -2048};
	/** Per-code adaptation weights, shifted left by 5 when applied. */
	static final short WEIGHTS[] = {
		-12, 18, 41, 64, 112, 198, 355, 1122, 1122, 355, 198, 112, 64, 41, 18, -12};
	/** Per-code adaptation offsets. */
	static final short OFFSETS[] = { 0, 0, 0, 512, 512, 512, 1536, 3584, 3584, 1536, 512, 512, 512, 0, 0, 0};


	/**
	 * Encode a value of the given input type.
	 *
	 * @param	v	Value, expressed as <i>inType</i>.
	 * @param	inType		input type of <i>v</i>.
	 * @return  code word, or -1 for an unknown input type.
	 */
	public int encode (int v, int inType)
	{
		// Code words run from 0 to 15. The tables are mirrored, so entries i and 15-i are equal,
		// and bit 3 is passed to expandValue separately.
		int codeWord;
		short m, p1, pu;
		switch (inType) {
		case 1: {
			int tempLL = ByteMath.ulawToLinear((byte) v);
			// All input types are scaled down by 4 before coding; decode's type 3 scales back up.
			tempLL >>= 2;
			codeWord = tempLL;
			break;
		}
		case 2: {
			int tempLL = ByteMath.alawToLinear((byte) v);
			tempLL >>= 2;
			codeWord = tempLL;
			break;
		}
		case 3:
			int tempLL = v;
			tempLL >>= 2;
			codeWord = tempLL;
			break;
		default:
			return -1;
		}
		// m averages the zero and gain predictions, and p1 is half the zero prediction.
		m = (short)sumZeroPredictions();
		p1 = (short)(m >> 1);
		m = (short)((m + gainPrediction()) >> 1);
		int diff = (short)(codeWord - m);
		short fastAdapt = (short)estimateTarget();
		pu = (short)quantizeMagnitude((short)diff, fastAdapt, THRESHOLDS, 7);
		short delta = (short)expandValue(pu & 8, STEPS[pu], fastAdapt);
		// A negative delta subtracts only its low 14 bits.
		short t = delta < 0 ? (short)(m - (delta & 0x3fff)) : (short)(m + delta);
		// decode must call updateState with identical arguments, or encoder and decoder
		// predictors drift apart.
		updateState(4, fastAdapt, WEIGHTS[pu] << 5, OFFSETS[pu], delta, t, (short)(t + p1 - m));
		return pu;
	}

	/**
	 * Decode a code word to the given output type.
	 *
	 * @param	encodedValue	code word; only the low four bits are used.
	 * @param	outType		requested output type.
	 * @return	decoded value, expressed as <i>outType</i>, or -1 for an unknown type.
	 */
	public int decode (int encodedValue, int outType)
	{
		int codeWord = encodedValue & 0xf;
		short m = (short)sumZeroPredictions();
		short p1 = (short)((short)(m >> 1));
		m = (short)((short)(m + gainPrediction()) >> 1);
		short fastAdapt = (short)estimateTarget();
		short delta = (short)expandValue(codeWord & 8, STEPS[codeWord], fastAdapt);
		short t = delta < 0 ? (short)(m - (delta & 0x3fff)) : (short)(m + delta);
		updateState(4, fastAdapt, WEIGHTS[codeWord] << 5, OFFSETS[codeWord], delta, t, (short)(t - m + p1));
		switch (outType) {
		case 1: {
			int encoding = encodeLow(t, m, fastAdapt, codeWord, 8, THRESHOLDS);
			return encoding;
		}
		case 2: {
			int encoding = encodeHigh(t, m, fastAdapt, codeWord, 8, THRESHOLDS);
			return encoding;
		}
		case 3:
			// Undoes the input shift. For example, 100 is coded as 25, and an exact reconstruction
			// returns 100.
			return t << 2;
		default:
			return -1;
		}
	}

	/**
	 * Number of bits per symbol.
	 *
	 * @return          Bits per symbol.
	 */
	public int bitsPerSymbol ()
	{
		return 4;
	}


}
