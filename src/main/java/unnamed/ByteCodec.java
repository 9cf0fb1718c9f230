package unnamed;

/**
 * Pass-through codec that stores one u-law byte per symbol.
 */
public class ByteCodec extends AdaptiveCodec {

    public int bitsPerSymbol() {
        return 8;
    }

    // input modes: 1 = u-law, 2 = A-law, 3 = linear PCM
    public int encode(int sample, int inputMode) {
        switch (inputMode) {
            case 1:
                break;
            case 2:
                sample = ByteMath.alawToUlaw((byte) sample);
                break;
            case 3:
                sample = ByteMath.linearToUlaw(sample);
                break;
            default:
                return -1;
        }
        return sample;
    }

    public int decode(int inputVal, int outputMode) {
        // Ignores the output mode and returns the stored byte unchanged.
        return inputVal;
    }


    public int packSymbols(int dstRate, byte[] src, int srcLen, int dstOffset, byte[] dst) {
        final int MAX_LOW_SAMRATE = 4000;

        // At 4000 each source byte fills two slots, so dst needs dstOffset + 2*srcLen bytes; from
        // offset 0, samples a, b become a, a, avg(a,b), b.
        if (dstRate == MAX_LOW_SAMRATE) {
            // each source sample fills two destination slots
            for (int i = 0; i < srcLen; i++) {
                // write the decoded sample
                dst[dstOffset++] = (byte) decode(src[i], 1);
                // duplicate it into the next slot
                dst[dstOffset] = dst[dstOffset - 1];
                if (dstOffset >= 2) {
                    // replace the first copy with the average of its neighbours
                    dst[dstOffset - 1] =
                            ByteMath.linearToUlaw((ByteMath.ulawToLinear(dst[dstOffset - 2]) + ByteMath.ulawToLinear(dst[dstOffset])) / 2);
                }
                dstOffset += 1;    // step over second sample
            }
            // Returns 0 on both paths.
            return 0;
        } else {
            System.arraycopy(src, 0, dst, dstOffset, srcLen);
            return 0;
        }
    }
}
