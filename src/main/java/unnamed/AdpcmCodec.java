package unnamed;

/**
 * AdpcmCodec
 *
 * Codec for ADPCM audio formats
 */
public class AdpcmCodec extends AdaptiveCodec {
  /**
   * Each code is 5 bits (0..31) and indexes the 32-entry tables below. Entries k and 31-k are
   * equal in each of them, so bit 0x10 acts as a sign.
   */
  static final int bsize = 5;
  static final short bitTable[] = {
    -2048, -66, 28, 104, 169, 224, 274, 318,
    358, 395, 429, 459, 488, 514, 539, 566,
    566, 539, 514, 488, 459, 429, 395, 358,
    318, 274, 224, 169, 104, 28, -66, -2048
  };

  static final short quantTable[] = {
    448, 448, 768, 1248, 1280, 1312, 1856, 3200,
    4512, 5728, 7008, 8960, 11456, 14080, 16928, 22272,
    22272, 16928, 14080, 11456, 8960, 7008, 5728, 4512,
    3200, 1856, 1312, 1280, 1248, 768, 448, 448
  };

  /**
   * Entries 0..4 and 27..31 keep the array default of 0.
   */
  static final short gainTable[] = new short[32];
  static {
    gainTable[5] = gainTable[6] = gainTable[7] = gainTable[8] =
    gainTable[9] = 512;
    gainTable[10] = 1024;
    gainTable[11] = 1536;
    gainTable[12] = 2048;
    gainTable[13] = 2560;
    gainTable[14] = gainTable[15] = gainTable[16] = gainTable[17] = 3072;
    gainTable[18] = 2560;
    gainTable[19] = 2048;
    gainTable[20] = 1536;
    gainTable[21] = 1024;
    gainTable[22] = gainTable[23] = gainTable[24] =
    gainTable[25] = gainTable[26] = 512;
  }

  static final short codebookTable[] = {
    -122, -16, 68, 139, 198, 250, 298, 339,
    378, 413, 445, 475, 502, 528, 553
  };

  /**
   * Encode a signed 16-bit PCM value into ADPCM codec
   *
   * @param in input data value
   * @param format indicates the data format of the input value.
   */
  public int encode(int in, int format) {
    int d;

    // Convert the 8-bit input value to 16 bits (or just prepare the value in
    // in the case the format has a higher resolution than 8-bit)
    switch(format) {
    case 1: // 8-bit u-law
      // All formats are cut to 14 bits; decode shifts back by 2 for PCM output. For example, 4000
      // becomes 1000.
      d = ByteMath.ulawToLinear((byte) in) >> 2;
      break;
    case 2: // 8-bit A-law
      d = ByteMath.alawToLinear((byte)  in) >> 2;
      break;
    case 3: // 16-bit PCM
      d = in >> 2;
      break;
    default:
      // An unknown format returns before any state changes.
      return -1;
    }

    short sp = (short)sumZeroPredictions();
    short szp = (short)(sp >> 1);
    // get average predictor value;
    short p = (short)(((short)(sp + gainPrediction())) >> 1);

    // compute difference between given value and predictor
    short diff = (short)(d - p);

    short toffset = (short)estimateTarget();

    short code = (short)quantizeMagnitude(diff, toffset, codebookTable, 15);

    // compute the original diff
    short qd = (short)(expandValue(code & 0x10, bitTable[code], toffset));
    // compute the predicted value of difference values.
    short uq = (short)((qd < 0) ? (p - (qd & 077777)) : (p + qd));

    // update state information
    updateState(bsize, toffset, quantTable[code], gainTable[code],
        		 qd, uq, (short)(uq + szp - p));

    return code;
  }


  /**
   * Decode an ADPCM encoded value into signed 16-bit PCM value
   *
   * @param in input data value
   * @param format indicates the desired data format of the output
   * value.
   */
  public int decode(int in, int format) {
    // Only the low 5 bits are used; higher bits are ignored.
    short code = (short)(in & 0x1f);

    // summed average of previous predictors
    short sp = (short)sumZeroPredictions();
    short szp = (short)(sp >> 1);
    // average predictor value
    short p = (short)(((short)(sp + gainPrediction())) >> 1);

    // compute offset to 0 for this code word
    short toffset = (short)estimateTarget();

    // compute difference from offset to get original signal
    short qd = (short)expandValue(code & 0x10, bitTable[code], toffset);
    // recover the predictor
    short uq = (short)((qd < 0) ? (p - (qd & 077777)) : (p + qd));

    // Update state information
    updateState(bsize, toffset, quantTable[code], gainTable[code],
        		 qd, uq, (short)(uq + szp - p));

    // State is already updated here, so an unknown format still advances it before returning -1.
    switch(format) {
    case 3: // 16-bit PCM
        return uq << 2;
    case 1: // 8-bit u-law
        return encodeLow((short)uq, p, toffset, code, 16, codebookTable);
    case 2: // 8-bit A-law
        return encodeHigh((short)uq, p, toffset, code, 16, codebookTable);
    }
    return -1;
  }


  public int bitsPerSymbol() {
    return bsize;
  }
}
