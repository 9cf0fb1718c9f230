/*
 * Holds the adaptive state of a sample predictor and the fixed-point helpers that subclasses use
 * in encode and decode. The state is a step-size accumulator and target, two pole and six zero
 * coefficient and delay lines, two averages and a tone level. computeSample multiplies a
 * coefficient by a delay held in log form, and sumZeroPredictions and gainPrediction sum those
 * products over the taps. updateState advances all of that state by one step and shifts the delay
 * lines. packSymbols splits packed bytes into symbols and writes out what decode returns for each.
 */
package unnamed;

public abstract class AdaptiveCodec {
	static final int ULAW = 1;
	static final int ALAW = 2;
	static final int LINEAR = 3;
	long accumulator;
	short target;
	short slowAverage;
	short fastAverage;
	short toneLevel;
	short[] gainHistory;
	short[] zeroCoeffs;
	short[] signHistory;
	short[] zeroDelays;
	short[] poleDelays;
	byte flag;
	static final short[] powerTable = {
		0x0001, 0x0002, 0x0004, 0x0008, 0x0010, 0x0020,
		0x0040, 0x0080, 0x0100, 0x0200, 0x0400, 0x0800,
		0x1000, 0x2000, 0x4000
	};

	/**
	 * Returns the index of the first entry above value, or count when there is none. Over
	 * powerTable this is the bit length of a value below 32768, so 5 gives 3, and 0 or any
	 * negative value gives 0.
	 */
	static int searchLevel(int value, short[] table, int count) {
		if (count != table.length)
			System.out.println("Umm, err... dude!");
		int i = 0;
		for (i = 0; i < count; i++)
			if (value < table[i])
				break;
		return i;
	}

	/**
	 * Multiplies value by a delay in log form. The low 6 bits of delay hold the mantissa and bits
	 * 6 to 9 the exponent. The sign of the result is the XOR of both signs. Example: value 0 with
	 * delay 32 gives productMantissa = (32*32+48)>>4 = 67, shifted right by 19 to 0.
	 */
	static int computeSample(int value, int delay) {
		short absValue = (short)(value > 0 ? value : -value & 0x1FFF);
		short exponent = (short)(searchLevel(absValue, powerTable, 15) - 6);
		short mantissa = (short)(absValue == 0 ? 32 : exponent >= 0 ? absValue >> exponent : absValue << -exponent);
		short productExponent = (short)(exponent + (delay >> 6 & 0x0F) - 13);
		short productMantissa = (short)(mantissa * (delay & 0x3F) + 48 >> 4);
		short product = (short)(productExponent >= 0 ? productMantissa << productExponent & 0x7FFF : productMantissa >> -productExponent);
		return (value ^ delay) < 0 ? -product : product;
	}

	/**
	 * The accumulator starts at 34816, which is 64 times 544, the lowest target, so it sits where
	 * its update settles while target stays at 544. Delays start at 32, the value updateState
	 * stores for a zero input.
	 */
	public AdaptiveCodec() {
		gainHistory = new short[2];
		zeroCoeffs = new short[6];
		signHistory = new short[2];
		zeroDelays = new short[6];
		poleDelays = new short[2];
		accumulator = 34816L;
		target = 544;
		slowAverage = 0;
		fastAverage = 0;
		toneLevel = 0;
		for (int i = 0; i < 2; i++) {
			gainHistory[i] = 0;
			signHistory[i] = 0;
			poleDelays[i] = 32;
		}
		for (int i = 0; i < 6; i++) {
			zeroCoeffs[i] = 0;
			zeroDelays[i] = 32;
		}
		flag = 0;
	}

	int sumZeroPredictions() {
		int output = computeSample(zeroCoeffs[0] >> 2, zeroDelays[0]);
		for (int i = 1; i < 6; i++)
			output += computeSample(zeroCoeffs[i] >> 2, zeroDelays[i]);
		return output;
	}

	int gainPrediction() {
		return computeSample(gainHistory[1] >> 2, poleDelays[1]) + computeSample(gainHistory[0] >> 2, poleDelays[0]);
	}

	/**
	 * At toneLevel 256 or more the target is used as is. Otherwise the accumulator divided by 64
	 * moves toward target by toneLevel/4 sixty-fourths of the gap: current 544, target 1000 and
	 * toneLevel 128 give 544 + 456*32/64 = 772. A negative gap adds 63 before the shift, so the
	 * step rounds toward current.
	 */
	int estimateTarget() {
		if (toneLevel >= 256)
			return target;
		int current = (int)(accumulator >> 6);
		int gap = target - current;
		int speed = toneLevel >> 2;
		if (gap > 0)
			return current + (gap * speed >> 6);
		else if (gap < 0)
			return current + (gap * speed + 63 >> 6);
		return current;
	}

	/**
	 * Forms a log value from the bit length times 128 plus seven fraction bits, less tones/4, then
	 * finds its level. Value 10 with tones 0 gives 384 + 32 = 416. Negative values map to
	 * 2*levels+1-index, and a non-negative value at index 0 also maps to 2*levels+1. With 7
	 * levels, index 3 gives 3 when positive and 12 when negative.
	 */
	int quantizeMagnitude(int value, int tones, short[] quantizerTable, int quantizerLevels) {
		int magnitude = (short)Math.abs(value);
		int exponent = searchLevel(magnitude >> 1, powerTable, 15);
		int log = (exponent << 7) + (magnitude << 7 >> exponent & 0x007F) - (tones >> 2);
		int index = searchLevel(log, quantizerTable, quantizerLevels);
		if (value < 0)
			return (quantizerLevels << 1) + 1 - index;
		else if (index == 0)
			return (quantizerLevels << 1) + 1;
		else
			return index;
	}

	/**
	 * Bits 7 to 10 of the log value are the exponent, and the low seven bits are a fraction over
	 * an implied 128, so log 384 gives 128<<7>>11 = 8. A nonzero offset subtracts 32768 from the
	 * result, and a negative log returns -32768 or 0.
	 */
	int expandValue(int offset, int base, int limit) {
		int log = (short) (base + (limit >> 2));
		if (log < 0)
			return offset != 0 ? -32768 : 0;
		int mantissa = 128 + (log & 0x007F);
		int magnitude = (mantissa << 7) >> (14 - ((log >> 7) & 0x000F));
		return offset != 0 ? magnitude - 32768 : magnitude;
	}

	void updateState(int crValue, int active, int r, int memory, int sign, int accel, int p_v) {
		int reset, shift, negated;
		short leaked, level, threshold, term, signChange, signBit, magnitude, exponent, temp, scaled;
		signBit = (short)(p_v < 0 ? 1 : 0);
		magnitude = (short)(sign & 0x7FFF);
		// The threshold is three quarters of a level read from the accumulator, with the bits
		// above 15 as the exponent and bits 10 to 14 over an implied 32. An accumulator of 34816
		// gives 34<<1 = 68 and a threshold of 51. Exponents above 9 cap the level at 31744.
		exponent = (short)(this.accumulator >> 15);
		temp = (short)(32 + (this.accumulator >> 10 & 0x001F));
		scaled = (short)(temp << exponent);
		level = (short)(exponent > 9 ? 31744 : scaled);
		threshold = (short)(level + (level >> 1) >> 1);
		// a large magnitude while the flag is set resets the predictor
		if (this.flag == 0)
			reset = 0;
		else if (magnitude > threshold)
			reset = 1;
		else
			reset = 0;
		// The target moves 1/32 of the way from active toward r and is then held within 544 to
		// 5120.
		this.target = (short)(active + (r - active >> 5));
		if (this.target < 544)
			this.target = 544;
		else if (this.target > 5120)
			this.target = 5120;
		// Leaky sum: each step adds target and removes 1/64 of the total, so a steady target
		// settles at 64 times its value.
		this.accumulator += this.target + (-this.accumulator >> 6);

		if (reset != 1)
		{
			signChange = (short)(signBit ^ this.signHistory[0]);
			leaked = (short)(this.gainHistory[1] - (this.gainHistory[1] >> 7));

			if (p_v != 0)
			{
				term = (short)(signChange != 0 ? this.gainHistory[0] : -this.gainHistory[0]);
				if (term < -8191)
					level = (short)(leaked - 256);
				else if (term > 8191)
					level = (short)(leaked + 255);
				else
					level = (short)(leaked + (term >> 5));

				// 128 is subtracted when this sign differs from the one two steps back and added
				// otherwise. Results near either end snap to plus or minus 12288.
				if ((signBit ^ this.signHistory[1]) != 0) {
					if (level <= -12160)
						level = -12288;
					else if (level >= 12416)
						level = 12288;
					else
						level = (short)(level - 128);
				}
				else if (level <= -12416)
					level = -12288;
				else if (level >= 12160)
					level = 12288;
				else
					level = (short)(level + 128);
			}
			else
				level = leaked;
			this.gainHistory[1] = level;
			this.gainHistory[0] -= this.gainHistory[0] >> 8;

			if (p_v != 0)
			{
				if (signChange == 0)
					this.gainHistory[0] = (short)(this.gainHistory[0] + 192);
				else
					this.gainHistory[0] = (short)(this.gainHistory[0] - 192);
			}
			term = (short)(15360 - level);

			if (this.gainHistory[0] < -term)
				this.gainHistory[0] = (short)(-term);
			else if (this.gainHistory[0] > term)
				this.gainHistory[0] = term;
			// Zero coefficients leak by 1/512 when crValue is 5 and by 1/256 otherwise. Each then
			// steps 128 toward agreement between the new input's sign and that delayed value, but
			// only when the input's magnitude is nonzero.
			for (int k = 0; k < 6; k++)
			{
				if (crValue == 5)
					this.zeroCoeffs[k] -= this.zeroCoeffs[k] >> 9;
				else
					this.zeroCoeffs[k] -= this.zeroCoeffs[k] >> 8;

				if ((sign & 0x7FFF) != 0)
				{
					if ((sign ^ this.zeroDelays[k]) >= 0)
						this.zeroCoeffs[k] += 128;
					else
						this.zeroCoeffs[k] -= 128;
				}
			}
		}
		else
		{
			this.gainHistory[0] = 0;
			this.gainHistory[1] = 0;
			this.zeroCoeffs[0] = 0;
			this.zeroCoeffs[1] = 0;
			this.zeroCoeffs[2] = 0;
			this.zeroCoeffs[3] = 0;
			this.zeroCoeffs[4] = 0;
			this.zeroCoeffs[5] = 0;
		}

		for (int i = 5; i > 0; i--)
			this.zeroDelays[i] = this.zeroDelays[i - 1];

		// The new delay is stored in the log form that computeSample reads: bit length times 64
		// plus a six-bit mantissa, less 1024 for negatives. Magnitude 5 gives 192 + 40 = 232. Zero
		// gives 32, or 64544, which as a short is -992.
		if (magnitude == 0) 
			this.zeroDelays[0] = (short)(sign >= 0 ? 32 : 64544);
		else
		{
			shift = searchLevel(magnitude, powerTable, 15);
			this.zeroDelays[0] = (short)(sign >= 0 ? (shift << 6) + (magnitude << 6 >> shift) : (shift << 6) + (magnitude << 6 >> shift) - 1024);
		}
		this.poleDelays[1] = this.poleDelays[0];
		// accel is stored in the same log form, and values of -32768 or below take -992, the value
		// a negative zero input gets.
		if (accel == 0)
			this.poleDelays [0] = 32;
		else if (accel > 0)
		{
			shift = searchLevel(accel, powerTable, 15);
			this.poleDelays[0] = (short)((shift << 6) + (accel << 6 >> shift));
		}
		else if (accel > -32768)
		{
			negated = -accel;
			shift = searchLevel(negated, powerTable, 15);
			this.poleDelays[0] = (short)((shift << 6) + (negated << 6 >> shift) - 1024);
		}
		else
			this.poleDelays[0] = -992;
		this.signHistory[1] = this.signHistory[0];
		this.signHistory[0] = signBit;

		// flag is raised only when no reset happened and the new gainHistory[1] fell below -11776.
		// The next call's threshold test reads it.
		if (reset == 1)
			this.flag = 0;
		else if (level < -11776)
			this.flag = 1;
		else
			this.flag = 0;
		this.slowAverage += (memory - this.slowAverage) >> 5;
		this.fastAverage += ((memory << 2) - this.fastAverage) >> 7;
		// A reset sets toneLevel to 256. A small active value, a raised flag, or averages that
		// differ by at least an eighth of fastAverage move it 1/16 of the way toward 512.
		// Otherwise it decays 1/16 toward 0.
		if (reset == 1)
			this.toneLevel = 256;
		else if (active < 1536)
		{
			temp = (short)(512 - this.toneLevel);
			temp = (short)(temp >> 4);
			this.toneLevel = (short)(this.toneLevel + temp);
		}
		else if (this.flag == 1)
		{
			temp = (short)(512 - this.toneLevel);
			temp = (short)(temp >> 4);
			this.toneLevel = (short)(this.toneLevel + temp);
		}
		else if (Math.abs((this.slowAverage << 2) - this.fastAverage) >= this.fastAverage >> 3)
		{
			temp = (short)(512 - this.toneLevel);
			temp = (short)(temp >> 4);
			this.toneLevel = (short)(this.toneLevel + temp);
		}
		else
			this.toneLevel += -this.toneLevel >> 4;
	}

	int encodeHigh(int tone, int bias, int scale, int quantizerSize, int levels, short[] table) {
		if (tone <= -32768)
			tone = -1;
		// The round-tripped linear value, less the estimate, is re-quantized. If that gives
		// quantizerSize, the byte is returned unchanged. Otherwise it is stepped once, and the
		// values 213, 85, 42 and 170 return fixed results.
		byte temp1 = ByteMath.linearToAlaw((tone >> 1) << 3);
		short temp2 = (short)(ByteMath.alawToLinear(temp1) >> 2);
		temp2 = (short)quantizeMagnitude((short)(temp2 - bias), scale, table, levels - 1);
		
		if (temp2 == quantizerSize)
			return temp1;
		// The two codes are compared after each is XORed with levels, which picks the step
		// direction. The step is applied to the byte XORed with 0x55 and then undone.
		if ((temp2 ^ levels) > (quantizerSize ^ levels))
		{
			if ((temp1 & 0x00FF) >= 128)
			{
				if ((temp1 & 0x00FF) == 213)
					return 85;
				else
					return ((temp1 ^ 0x0055) - 1) ^ 0x0055;
			}
			else if ((temp1 & 0x00FF) == 42)
				return 42;
			else 
				return ((temp1 ^ 0x0055) + 1) ^ 0x0055;
		}
		else if ((temp1 & 0x00FF) >= 128)
		{
			if ((temp1 & 0x00FF) == 170)
				return 170;
			else
				return ((temp1 ^ 0x0055) + 1) ^ 0x0055;
		}
		else if ((temp1 & 0x00FF) == 85)
			return 213;
		else
			return ((temp1 ^ 0x0055) - 1) ^ 0x0055;
		
	}

	int encodeLow(int tone, int bias, int scale, int code, int levels, short[] table) {
		// The most negative input becomes 0. The input is scaled by 4 going into linearToUlaw, and
		// the round-tripped value is divided by 4.
		if (tone <= -32768)
			tone = 0;
		byte temp1 = ByteMath.linearToUlaw(tone << 2);
		short temp2 = (short)(ByteMath.ulawToLinear(temp1) >> 2);
		temp2 = (short)quantizeMagnitude((short)(temp2 - bias), scale, table, levels - 1);

		if (temp2 == code)
			return temp1;
		// Unlike encodeHigh, steps apply to the raw byte: 255 and 127 wrap to 126 and 254, while 0
		// and 128 stay as they are.
		if ((temp2 ^ levels) > (code ^ levels))
		{
			if ((temp1 & 0x00FF) >= 128)
			{
				if ((temp1 & 0x00FF) == 255)
					return 126;
				else
					return temp1 + 1;
			}
			else if ((temp1 & 0x00FF) == 0)
				return 0;
			else
				return temp1 - 1;
		}
		else if ((temp1 & 0x00FF) >= 128)
		{
			if ((temp1 & 0x00FF) == 128)
				return 128;
			else
				return temp1 - 1;
		}
		else if ((temp1 & 0x00FF) == 127)
			return 254;
		else
			return temp1 + 1;
	}

	public abstract int encode(int tone, int mode);
	public abstract int decode(int sample, int mode);
	public abstract int bitsPerSymbol();
	
	/**
	 * Bits are taken from each byte least significant first. With 4 bits per symbol, 0x3A yields
	 * 0xA, then 0x3. Trailing bits too few for a symbol are dropped. dstOffset is the starting offset
	 * in dst, and dst must hold every output. The return value is always 0.
	 */
	public int packSymbols(int dstRate, byte[] src, int srcLen, int dstOffset, byte[] dst) {
		int bPS = bitsPerSymbol();
		// input holds the unread bits with the oldest at bit 0, and sL counts them. Each new byte
		// is placed above the leftovers.
		int input = 0;
		int sL = 0;
		int bitMask = (1 << bPS) - 1;
		for (int i = 0; i < srcLen; i++)
		{ 
			input |= (src[i] & 0xFF) << sL;
			sL += 8;
			while (sL >= bPS)
			{
				int value = input & bitMask;
				input >>= bPS;
				sL -= bPS;
				dst[dstOffset++] = (byte)decode(value, ULAW);
				// at 4000 every decoded sample is doubled and the gap filled with the average
				if (dstRate == 4000)
				{
					// The new sample is copied forward. The first copy then becomes the ulaw
					// midpoint of the previous output byte and the new sample, so each symbol
					// yields two bytes. At offset 0 the sample is only doubled.
					dst[dstOffset] = dst[dstOffset - 1];
					if (dstOffset >= 2)
						dst[dstOffset - 1] = ByteMath.linearToUlaw((ByteMath.ulawToLinear(dst[dstOffset - 2]) + ByteMath.ulawToLinear(dst[dstOffset])) / 2);
					dstOffset++;
				}
			}
		}
		return 0;
	}
}
