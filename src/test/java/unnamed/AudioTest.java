/*
 * Plays audio through AudioPlayer and SoundChannel, then checks the result in the sound file named
 * by the toolbox.sound property, which grows by one byte for each sample played. All tests share
 * that file, so each one reads its length first and compares only what gets appended.
 * waitForSilence lets any channel left playing by an earlier test finish first. A running audio
 * thread is found by its AudioThread- name prefix, and waitFor polls a condition until a deadline,
 * after which the test makes its own assertion.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import camera.CameraServer;
import sun.audio.AudioPlayer;
import sun.audio.CCITT.ULawToLinear;

/** Runs with the Toolbox stand-in attached; its sound file holds every sample played. */
class AudioTest {
	/**
	 * Read when the class loads; if the property is unset, File's constructor gets null and throws
	 * NullPointerException.
	 */
	static final File SOUND = new File(System.getProperty("toolbox.sound"));

	/**
	 * Writes 16-bit samples little-endian, low byte first, so 0x1234 becomes 0x34 0x12.
	 */
	static byte[] pcm(short[] samples) {
		byte[] pcm = new byte[samples.length * 2];
		for (int i = 0; i < samples.length; i++) {
			pcm[2 * i] = (byte) samples[i];
			pcm[2 * i + 1] = (byte) (samples[i] >> 8);
		}
		return pcm;
	}

	/** Gives at most 1000 bytes a read, as a network stream does. */
	static InputStream trickle(byte[] data) {
		// Capping each read at 1000 bytes makes a reader loop over partial reads.
		return new ByteArrayInputStream(data) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 1000));
			}
		};
	}

	static boolean audioThreadAlive() {
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("AudioThread-"));
	}

	static void waitFor(java.util.function.BooleanSupplier done, long millis) throws InterruptedException {
		// Polls every 20 ms and returns quietly on timeout.
		for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end;)
			Thread.sleep(20);
	}

	/** Waits until no channel, such as one whose thread was stopped, still plays into the file. */
	static void waitForSilence() throws InterruptedException {
		// Starting size at -1 makes the first comparison differ; the loop ends once two readings
		// 300 ms apart are equal.
		for (long size = -1; size != SOUND.length(); Thread.sleep(300))
			size = SOUND.length();
	}

	@Test
	void aG721TonePlaysToTheSoundFileSampleForSample() throws Exception {
		waitForSilence();
		short[] tone = CodecTest.tone(16000);
		byte[] encoded = CameraServer.encode(new SubbandCoder(), pcm(tone));
		byte[] expected = new byte[tone.length];
		AdaptiveCodec decoder = new SubbandCoder();
		for (int i = 0; i < tone.length; i++)
			expected[i] = (byte) ((ULawToLinear.convert((byte) decoder.decode(encoded[i / 2] >> (i % 2 * 4), 1)) >> 8) + 128);
		long before = SOUND.length();

		AudioPlayer.player.start(new SiteCamAudioStream(trickle(encoded), "g721,8000", new SiteCamLive()));
		// Gives the audio thread time to appear, since a wait for it to be gone would succeed at
		// once if it had not started.
		Thread.sleep(500);
		waitFor(() -> !audioThreadAlive(), 5000);

		assertFalse(audioThreadAlive());
		byte[] played = Files.readAllBytes(SOUND.toPath());
		assertArrayEquals(expected, Arrays.copyOfRange(played, (int) before, played.length));
	}

	@Test
	void stopEndsTheAudioThread() throws Exception {
		// 80000 u-law bytes at 8000 Hz last ten seconds, so the stop lands while the thread is
		// still playing.
		InputStream stream = new SiteCamAudioStream(new ByteArrayInputStream(new byte[80000]), "ulaw,8000", new SiteCamLive());
		long before = SOUND.length();
		AudioPlayer.player.start(stream);
		waitFor(() -> SOUND.length() > before, 2000);
		AudioPlayer.player.stop(stream);
		waitFor(() -> !audioThreadAlive(), 1000);
		assertFalse(audioThreadAlive());
	}

	@Test
	void theContentTypeChoosesDecoderAndRate() throws Exception {
		Object[][] tags = {
			{"ulaw,8000", ByteCodec.class, 8000}, {"g723.24,4000", AdpcmCodec2.class, 4000},
			{"g723.40,8000", AdpcmCodec.class, 8000}, {"g721,4000", SubbandCoder.class, 4000}};
		SiteCamLive applet = new SiteCamLive();
		for (Object[] tag : tags) {
			SiteCamAudioStream stream = new SiteCamAudioStream(new ByteArrayInputStream(new byte[0]), (String) tag[0], applet);
			assertInstanceOf((Class<?>) tag[1], stream.decoder);
			assertEquals(tag[2], stream.sampleRate);
		}
		InputStream none = new ByteArrayInputStream(new byte[0]);
		assertEquals("error_no_camera", assertThrows(Exception.class, () -> new SiteCamAudioStream(none, "text/plain error_no_camera", applet)).getMessage());
		assertEquals("No valid decoder found", assertThrows(Exception.class, () -> new SiteCamAudioStream(none, "pcm,8000", applet)).getMessage());
		assertEquals("No valid sample rate found", assertThrows(Exception.class, () -> new SiteCamAudioStream(none, "g721,", applet)).getMessage());
	}

	@Test
	void theChannelQueuesPlaysFlushesAndQuiets() throws Exception {
		SoundChannel channel = new SoundChannel(SoundChannel.SAMPLED_SYNTH, (short) 3);
		NativeByteBuffer[] buffers = new NativeByteBuffer[4];
		for (int i = 0; i < buffers.length; i++)
			buffers[i] = new NativeByteBuffer(1600, 500 * 1024 * 1024);
		assertEquals(3, channel.getFreeCount());

		waitForSilence();
		long before = SOUND.length();
		channel.playBuffer(buffers[0]);
		// Once the first buffer is playing, three more fill the three free slots and the queue is
		// full.
		waitFor(channel::queryBusy, 1000);
		assertTrue(channel.queryBusy());
		for (int i = 1; i < 4; i++)
			channel.playBuffer(buffers[i]);
		assertTrue(channel.isQueueFull());
		assertEquals(0, channel.getFreeCount());
		channel.awaitCallback();
		// All four 1600-byte buffers, 6400 bytes in all, reach the file.
		assertEquals(4 * 1600, SOUND.length() - before);
		assertFalse(channel.queryBusy());

		before = SOUND.length();
		channel.playBuffer(buffers[0]);
		channel.playBuffer(buffers[1]);
		waitFor(channel::queryBusy, 1000);
		// flush drops the queued second buffer while the first plays out, so exactly 1600 bytes
		// are added and all three slots are free again.
		channel.flush();
		assertEquals(3, channel.getFreeCount());
		waitFor(() -> !channel.queryBusy(), 1000);
		assertEquals(1600, SOUND.length() - before);

		before = SOUND.length();
		channel.playBuffer(buffers[0]);
		waitFor(channel::queryBusy, 1000);
		// quiet cuts the playing buffer short, so fewer than 1600 bytes are added.
		channel.quiet();
		waitFor(() -> !channel.queryBusy(), 100);
		assertFalse(channel.queryBusy());
		assertTrue(SOUND.length() - before < 1600);
		channel.dispose();
		assertThrows(SoundException.class, channel::quiet);
		// A second dispose leaves alone the channels that took over the freed memory.
		SoundChannel second = new SoundChannel(SoundChannel.SAMPLED_SYNTH, (short) 3), third = new SoundChannel(SoundChannel.SAMPLED_SYNTH, (short) 3);
		channel.dispose();
		second.quiet();
		third.quiet();
	}
}
