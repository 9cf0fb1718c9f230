package sun.audio.CCITT;

/**
 * Converts CCITT G.711 u-law samples to linear PCM.
 */
public final class ULawToLinear {
    /**
     * Bias for each of the 8 segments, indexed by the 3 segment bits.
     */
    static final int exp_lut[] = {0, 132, 396, 924, 1980, 4092, 8316, 16764};

    /**
     * Converts one u-law sample to a signed linear value.
     *
     * @param in u-law encoded sample
     * @return linear PCM value
     */
    public static int convert(byte in) {
        in = (byte) (~in);      /* 1's complement. */
        // After the complement, a set 0x80 marks a negative sample.
        int sign = (in & 0x80);    /* Get the sign bit. */
        int seg = ((in >> 4) & 0x07); /* Get the segment number. */
        // Worked example: segment 7 with mantissa 15 gives 16764 + (15 << 10) = 32124, the largest
        // magnitude.
        int t = exp_lut[seg] + ((in & 0x0f) << (seg + 3)); /* Segment bias plus shifted mantissa. */
        return (sign != 0 ? -t : t);
    }

    /**
     * Converts an array of u-law samples to linear PCM.
     *
     * @param  in    The array of ulaw samples
     * @return short array of the converted linear samples.
     * @see    #convert(byte)
     */
    public static short[] convert(byte[] in) {
        int len = in.length;
        short output[] = new short[len];
        for (int i = 0; i < len; i++) {
            // The cast cannot lose bits, since every result lies within ±32124.
            output[i] = (short) convert(in[i]);
        }
        return output;
    }
}
