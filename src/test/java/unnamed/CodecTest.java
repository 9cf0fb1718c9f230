/*
 * Checks four adaptive codecs and the G.711 conversions beneath them. Each codec encodes a
 * two-tone signal and decodes it to linear, u-law and A-law, and each result's signal-to-noise
 * ratio must beat that codec's thresholds in CODECS. Further tests check that u-law and A-law
 * inputs encode like their linear values, check SubbandCoder's symbol packing at both rates, and
 * round-trip every 8-bit code. Codecs keep adaptive state, so each path gets its own instance,
 * which sees the whole code sequence in order.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class CodecTest {
	/**
	 * Each row holds a factory, the least linear SNR in dB, and the least SNR for the u-law and
	 * A-law outputs.
	 */
	static final Object[][] CODECS = {
		{(Supplier<AdaptiveCodec>) ByteCodec::new, 34.0, 34.0},
		{(Supplier<AdaptiveCodec>) AdpcmCodec2::new, 22.0, 22.0},
		{(Supplier<AdaptiveCodec>) SubbandCoder::new, 30.0, 29.0},
		{(Supplier<AdaptiveCodec>) AdpcmCodec::new, 37.0, 29.0},
	};

	/** A 440 + 1230 Hz tone sampled at 8000 Hz. */
	static short[] tone(int n) {
		short[] s = new short[n];
		for (int i = 0; i < n; i++)
			s[i] = (short) (6000 * Math.sin(2 * Math.PI * 440 * i / 8000) + 4000 * Math.sin(2 * Math.PI * 1230 * i / 8000));
		return s;
	}

	/** Signal to noise ratio in dB, after the first 400 samples in which the coder adapts. */
	static double snr(short[] signal, int[] decoded) {
		double power = 0, noise = 0;
		// If a decode is exact, noise is 0 and the ratio is Infinity, which passes any threshold.
		for (int i = 400; i < signal.length; i++) {
			power += (double) signal[i] * signal[i];
			noise += (double) (signal[i] - decoded[i]) * (signal[i] - decoded[i]);
		}
		return 10 * Math.log10(power / noise);
	}

	@SuppressWarnings("unchecked")
	@Test
	void eachCodecRoundTripsAToneToLinearUlawAndAlaw() {
		short[] signal = tone(8000);
		for (Object[] c : CODECS) {
			Supplier<AdaptiveCodec> codec = (Supplier<AdaptiveCodec>) c[0];
			AdaptiveCodec encoder = codec.get(), linear = codec.get(), ulaw = codec.get(), alaw = codec.get();
			int[] toLinear = new int[signal.length], toUlaw = new int[signal.length], toAlaw = new int[signal.length];
			for (int i = 0; i < signal.length; i++) {
				int code = encoder.encode(signal[i], 3);
				// ByteCodec's decode gives its u-law byte whatever the output type.
				toLinear[i] = encoder instanceof ByteCodec ? ByteMath.ulawToLinear((byte) linear.decode(code, 3)) : linear.decode(code, 3);
				toUlaw[i] = ByteMath.ulawToLinear((byte) ulaw.decode(code, 1));
				toAlaw[i] = encoder instanceof ByteCodec ? toUlaw[i] : ByteMath.alawToLinear((byte) alaw.decode(code, 2));
			}
			String name = encoder.getClass().getSimpleName();
			assertTrue(snr(signal, toLinear) > (double) c[1], name + " linear " + snr(signal, toLinear));
			assertTrue(snr(signal, toUlaw) > (double) c[2], name + " u-law " + snr(signal, toUlaw));
			assertTrue(snr(signal, toAlaw) > (double) c[2], name + " A-law " + snr(signal, toAlaw));
		}
	}

	/** Input type 1 is u-law and 2 is A-law for every codec: the same codes as their linear values. */
	@SuppressWarnings("unchecked")
	@Test
	void ulawAndAlawInputsEncodeAsTheirLinearValues() {
		short[] signal = tone(2000);
		for (Object[] c : CODECS) {
			Supplier<AdaptiveCodec> codec = (Supplier<AdaptiveCodec>) c[0];
			AdaptiveCodec fromUlaw = codec.get(), fromAlaw = codec.get(), viaUlaw = codec.get(), viaAlaw = codec.get();
			for (short sample : signal) {
				// Both paths see the sample as G.711 quantized it, so they compare equal linear
				// values.
				byte u = ByteMath.linearToUlaw(sample), a = ByteMath.linearToAlaw(sample);
				String name = fromUlaw.getClass().getSimpleName();
				assertEquals(viaUlaw.encode(ByteMath.ulawToLinear(u), 3) & 0xFF, fromUlaw.encode(u, 1) & 0xFF, name + " u-law");
				assertEquals(viaAlaw.encode(ByteMath.alawToLinear(a), 3) & 0xFF, fromAlaw.encode(a, 2) & 0xFF, name + " A-law");
			}
		}
		assertEquals(ByteMath.linearToUlaw(1000), (byte) new ByteCodec().encode(1000, 3));
		assertEquals(-1, new SubbandCoder().encode(0, 4));
	}

	@Test
	void packSymbolsTakesLowBitsFirstAndDoublesAt4000() {
		AdaptiveCodec direct = new SubbandCoder();
		byte[] out = new byte[2];
		// The byte 0x3A gives the symbol 0xA and then 0x3; direct decodes them in that order, so
		// its state matches.
		new SubbandCoder().packSymbols(8000, new byte[] {0x3A}, 1, 0, out);
		assertEquals((byte) direct.decode(0xA, 1), out[0]);
		assertEquals((byte) direct.decode(0x3, 1), out[1]);

		byte[] doubled = new byte[4];
		// At 4000 each symbol pair fills four bytes: the first sample twice, then the average of
		// both, then the second.
		new SubbandCoder().packSymbols(4000, new byte[] {0x3A}, 1, 0, doubled);
		assertEquals(out[0], doubled[0]);
		assertEquals(out[0], doubled[1]);
		assertEquals(out[1], doubled[3]);
		assertEquals(ByteMath.linearToUlaw((ByteMath.ulawToLinear(out[0]) + ByteMath.ulawToLinear(out[1])) / 2), doubled[2]);
	}

	@Test
	void g711KnownValuesAndRoundTrips() {
		assertEquals(0, ByteMath.ulawToLinear((byte) 0xFF));
		assertEquals(-32124, ByteMath.ulawToLinear((byte) 0x00));
		assertEquals(8, ByteMath.alawToLinear((byte) 0xD5));
		assertEquals((byte) 0xFF, ByteMath.linearToUlaw(0));
		// 32767 >> 2 is 8191, clipped to 8159, plus 33 is 8192, past the last end 0x1FFF, so
		// segment 8 gives 0x7F ^ 0xFF = 0x80. -32768 has the same magnitude with mask 0x7F, so it
		// gives 0x00.
		assertEquals((byte) 0x00, ByteMath.linearToUlaw(-32768));
		assertEquals((byte) 0x80, ByteMath.linearToUlaw(32767));
		assertEquals((byte) 0xD5, ByteMath.linearToAlaw(8));
		// -32768 >> 3 is -4096, which becomes 4095 with mask 0x55. That falls in segment 7 with
		// mantissa (4095 >> 7) & 0x0F = 15, so 0x7F ^ 0x55 = 0x2A.
		assertEquals((byte) 0x2A, ByteMath.linearToAlaw(-32768));
		for (int code = 0; code < 256; code++) {
			// 0x7F is u-law's negative zero, which comes back as 0xFF.
			if (code != 0x7F)
				assertEquals((byte) code, ByteMath.linearToUlaw(ByteMath.ulawToLinear((byte) code)));
			assertEquals((byte) code, ByteMath.linearToAlaw(ByteMath.alawToLinear((byte) code)));
			assertEquals(ByteMath.linearToUlaw(ByteMath.alawToLinear((byte) code)), ByteMath.alawToUlaw((byte) code));
		}
	}
}
