/*
 * Turns u-law, A-law or linear samples into 3-bit codes and back again, keeping its adaptive state
 * in the AdaptiveCodec base class. encode first reduces the input to a linear value shifted right
 * by two. It then forms an estimate from the base class's predictions, quantizes the difference
 * into a code and rebuilds the sample just as decode will, so both sides pass the same values to
 * updateState. An encoder and a decoder stay in step only if they start from the same state and
 * see the same codes in the same order.
 */
package unnamed;

public class AdpcmCodec2 extends AdaptiveCodec {
    /**
     * Every table is indexed by the 3-bit code, and entries c and 7-c are equal, so the two halves
     * picked out by bit 4 of the code mirror each other.
     */
    final static short[] offsetTable = {-2048, 135, 273, 373, 373, 273, 135, -2048};
    final static short[] coeffTable = {-128, 960, 4384, 18624, 18624, 4384, 960, -128};
    final static short[] scaleTable = {0, 8 * 64, 8 * 128, 8 * 448, 8 * 448, 8 * 128, 8 * 64, 0};
    final static short[] bandTable = {8, 218, 331};

    public int bitsPerSymbol() {
        return 3;
    }

    // input types: 1 = u-law, 2 = A-law, 3 = linear PCM
    public int encode(int sample, int inputType) {
        switch (inputType) {
            case 1:
                sample = ByteMath.ulawToLinear((byte) sample) >> 2;
                break;
            case 2:
                sample = ByteMath.alawToLinear((byte) sample) >> 2;
                break;
            case 3:
                // Linear input gets the same scaling, so 1000 becomes 250.
                sample >>= 2;
                break;
            default:
                // An unknown input type returns -1 before any state is read or changed.
                return -1;
        }
        short midRange = (short) sumZeroPredictions();
        short majRange = (short) (midRange >> 1);
        short guess = (short) (midRange + gainPrediction());
        // For example, a zero-prediction sum of 100 and a gain of 40 give a guess of 140 and an
        // estimate of 70, while majRange keeps 50 for the update.
        short estimate = (short) (guess >> 1);
        short delta = (short) (sample - estimate);
        short stepper = (short) estimateTarget();
        short code = (short) quantizeMagnitude(delta, stepper, bandTable, 3);
        // delta is replaced by its dequantized value, so the encoder rebuilds exactly the sample
        // the decoder will.
        delta = (short) expandValue(code & 4, offsetTable[code], stepper);
        short reconstructed;
        if (delta < 0) {
            reconstructed = (short) (estimate - (delta & 0x3fff));
        } else {
            reconstructed = (short) (estimate + delta);
        }
        // The last argument is the rebuilt sample minus the estimate plus majRange, which is the
        // same sum decode passes.
        updateState(3, stepper, coeffTable[code], scaleTable[code], delta, reconstructed, (short) (reconstructed + majRange - estimate));
        return code;
    }

    // output types: 1 = u-law, 2 = A-law, 3 = linear PCM
    public int decode(int sample, int outputType) {
        // Only the low three bits select the code, and any higher bits are ignored.
        int code = sample & 0x7;
        short midRange = (short) sumZeroPredictions();
        short majRange = (short) (midRange >> 1);
        short guess = (short) (midRange + gainPrediction());
        short estimate = (short) (guess >> 1);
        short stepper = (short) estimateTarget();
        short delta = (short) expandValue(code & 4, offsetTable[code], stepper);
        short reconstructed;
        if (delta < 0) {
            reconstructed = (short) (estimate - (delta & 0x3fff));
        } else {
            reconstructed = (short) (estimate + delta);
        }
        updateState(3, stepper, coeffTable[code], scaleTable[code], delta, reconstructed, (short) (reconstructed - estimate + majRange));
        switch (outputType) {
            case 1:
                return encodeLow(reconstructed, estimate, stepper, code, 4, bandTable);
            case 2:
                return encodeHigh(reconstructed, estimate, stepper, code, 4, bandTable);
            case 3:
                // Linear output undoes the right shift by two applied to input.
                return reconstructed << 2;
            default:
                return -1;
        }
    }


}
