/*
 * Runs the SiteCamLive applet in a host built by the test, against two local camera servers. One
 * server is open and streams g721 at 8000 Hz; the other requires an authorization value and
 * streams g723.40 at 4000 Hz. Both serve the same red, green and blue frames, a yellow still, a
 * grey title image and a tone. Host answers the applet's parameter and image calls and records
 * every image URL, and shown reads the centre pixel of the panel's frame buffer to tell which
 * frame is up. The tests cover parameter reading, the live stream with and without authorization,
 * a single image, the polling grabber and its fallback, the title delay, and stopping every worker
 * thread.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.AudioTest.waitFor;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import camera.CameraServer;

/** Plays the applet's host: an AppletStub and AppletContext, the applet in a Frame. */
class SiteCamLiveTest {
	/**
	 * The guarded server requires this value, and tests pass the same value as the AUTH parameter;
	 * a host without it is refused.
	 */
	static final String AUTH = "Basic Y2FtOmNhbQ==";
	/**
	 * Both servers start once for all tests on port 0, so Host reads the actual port with getPort.
	 */
	static CameraServer open, guarded;
	/**
	 * Static, so the files startCamera writes are shared by every test.
	 */
	@TempDir
	static File folder;
	/**
	 * The applet's threads append to it while the test reads it, which is why a copy-on-write list
	 * is used.
	 */
	final List<URL> imageRequests = new CopyOnWriteArrayList<>();
	/**
	 * Set by shownInit and disposed after each test; a test that shows a second applet disposes
	 * the first frame itself.
	 */
	Frame frame;

	static void jpeg(File file, Color colour) throws Exception {
		// 160 by 120 matches the applet's size, so the centre pixel at (80, 60) falls inside the
		// solid colour.
		BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(colour);
		g.fillRect(0, 0, 160, 120);
		ImageIO.write(image, "jpg", file);
	}

	@BeforeAll
	static void startCamera() throws Exception {
		File frames = new File(folder, "frames");
		frames.mkdir();
		jpeg(new File(frames, "1.jpg"), Color.RED);
		jpeg(new File(frames, "2.jpg"), Color.GREEN);
		jpeg(new File(frames, "3.jpg"), Color.BLUE);
		jpeg(new File(folder, "still.jpg"), Color.YELLOW);
		jpeg(new File(folder, "title.jpg"), Color.GRAY);
		File pcm = new File(folder, "tone.pcm");
		// 40000 samples at 8000 Hz is five seconds of tone.
		Files.write(pcm.toPath(), AudioTest.pcm(CodecTest.tone(40000)));
		open = new CameraServer(0, folder, frames, pcm, "g721", 8000, null);
		guarded = new CameraServer(0, folder, frames, pcm, "g723.40", 4000, AUTH);
		open.start();
		guarded.start();
	}

	@AfterAll
	static void stopCamera() throws Exception {
		open.close();
		guarded.close();
	}

	@AfterEach
	void closeFrame() {
		if (frame != null)
			frame.dispose();
	}

	class Host implements AppletStub, AppletContext {
		final Map<String, String> parameters = new HashMap<>();
		final URL document;

		Host(CameraServer server, String... nameValues) throws Exception {
			// Relative names resolve under /cam/, so DOC live becomes /cam/live.mwc, as the
			// parameter test asserts.
			document = new URL("http://localhost:" + server.getPort() + "/cam/index.html");
			// Names and values come in pairs; an odd count throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < nameValues.length; i += 2)
				parameters.put(nameValues[i], nameValues[i + 1]);
		}

		public boolean isActive() { return true; }
		public URL getDocumentBase() { return document; }
		public URL getCodeBase() { return document; }
		public String getParameter(String name) { return parameters.get(name); }
		public AppletContext getAppletContext() { return this; }
		public void appletResize(int width, int height) {}

		/** A URL without a port, such as the title page's, goes to the camera's port. */
		public Image getImage(URL url) {
			// Recorded before any rewrite, so tests see each URL as the applet asked for it.
			imageRequests.add(url);
			try {
				// -1 means the URL names no port.
				if (url.getPort() == -1)
					url = new URL(url.getProtocol(), url.getHost(), document.getPort(), url.getFile());
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
			return Toolkit.getDefaultToolkit().createImage(url);
		}
		public AudioClip getAudioClip(URL url) { return null; }
		public Applet getApplet(String name) { return null; }
		public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
		public void showDocument(URL url) {}
		public void showDocument(URL url, String target) {}
		public void showStatus(String status) {}
		public void setStream(String key, InputStream stream) {}
		public InputStream getStream(String key) { return null; }
		public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
	}

	/**
	 * Runs only init, with no frame and no start, which is enough for tests that read the fields
	 * init sets.
	 */
	SiteCamLive initialized(Host host) {
		SiteCamLive applet = new SiteCamLive();
		applet.setStub(host);
		applet.setSize(160, 120);
		applet.init();
		return applet;
	}

	/** Init and start, in a Frame on the display, as the host does. */
	SiteCamLive started(Host host) {
		SiteCamLive applet = shownInit(new SiteCamLive(), host);
		applet.start();
		return applet;
	}

	/** Init in a Frame on the display, not yet started. */
	SiteCamLive shownInit(SiteCamLive applet, Host host) {
		frame = new Frame();
		// The stub must be set before init, because Applet.getParameter asks the stub.
		applet.setStub(host);
		frame.add(applet);
		frame.setSize(200, 180);
		frame.setVisible(true);
		applet.setSize(160, 120);
		applet.init();
		frame.validate();
		return applet;
	}

	/** The colour at the middle of the canvas, as its strong channels: "r", "g", "b", "rg"; "" without a frame. */
	static String shown(SiteCamLive applet) {
		Image image = applet.imagePanel.frameBuffer;
		if (image == null)
			return "";
		// Assumes the panel keeps its frame in a BufferedImage.
		int rgb = ((BufferedImage) image).getRGB(80, 60);
		// A channel counts as strong above 128, so the yellow still reads "rg".
		return ((rgb >> 16 & 0xFF) > 128 ? "r" : "") + ((rgb >> 8 & 0xFF) > 128 ? "g" : "") + ((rgb & 0xFF) > 128 ? "b" : "");
	}

	@Test
	void parametersNameTheDocumentAudioAuthorizationAndDelays() throws Exception {
		SiteCamLive applet = initialized(new Host(open, "DOC", "live", "AUDIO", "sound", "AUTH", AUTH,
				"delay", "500", "minutes", "1", "seconds", "2", "BUFFERTIME", "100", "LOADSTRING", "Wait"));
		String base = "http://localhost:" + open.getPort() + "/cam/";
		assertEquals(base + "live.mwc", applet.mediaUrl.toString());
		assertEquals(base + "sound.aud", applet.audioUrl);
		assertEquals("Authorization: " + AUTH + "\r\n", applet.authHeader);
		// One minute, two seconds and a delay of 500 give 60000 + 2000 + 500 = 62500 ms.
		assertEquals(62500, applet.delayMillis);
		assertEquals(100, applet.getBufferTime());
		assertEquals("Wait", applet.imagePanel.text);
		// By default the stream reader is made and the grabber is not.
		assertNotNull(applet.streamPlayer);
		assertNull(applet.fileStreamer);

		// SITEPROXY swaps the .mwc suffix for .sp, an absolute AUDIO URL is kept as it is, and
		// without AUTH the header is empty.
		applet = initialized(new Host(open, "DOC", "live", "SITEPROXY", "1", "AUDIO", "http://camera/a.aud"));
		assertEquals(base + "live.sp", applet.mediaUrl.toString());
		assertEquals("http://camera/a.aud", applet.audioUrl);
		assertEquals("", applet.authHeader);

		String[][] alone = {{"FILE", base + "still.jpg"}, {"DOC", "live"}, {"URL", base + "live.mwc"}, {"AUDIO", "sound"}};
		// Any one of FILE, DOC, URL or AUDIO on its own leaves lastError empty.
		for (String[] parameter : alone)
			assertEquals("", initialized(new Host(open, parameter)).lastError, parameter[0]);
		assertTrue(initialized(new Host(open, "LOADSTRING", "Wait")).lastError.endsWith("no DOC, AUDIO, or FILE specified."));

		// USEJAVA10 swaps the stream reader for the grabber, and adding REQUIRESTREAMING leaves
		// the grabber out as well.
		applet = initialized(new Host(open, "DOC", "live", "USEJAVA10", "1"));
		assertNull(applet.streamPlayer);
		assertNotNull(applet.fileStreamer);
		applet = initialized(new Host(open, "DOC", "live", "USEJAVA10", "1", "REQUIRESTREAMING", "1"));
		assertNull(applet.fileStreamer);
	}

	@Test
	void theLiveStreamShowsFrameAfterFrameWithTheAuthorization() throws Exception {
		SiteCamLive applet = started(new Host(guarded, "DOC", "live", "AUTH", AUTH));
		Set<String> seen = new LinkedHashSet<>();
		// Samples until all three colours have been seen or five seconds pass.
		for (long end = System.currentTimeMillis() + 5000; !seen.containsAll(Set.of("r", "g", "b")) && System.currentTimeMillis() < end; Thread.sleep(20))
			seen.add(shown(applet));
		// Drops the blank reading taken before the first frame.
		seen.remove("");
		assertEquals(Set.of("r", "g", "b"), seen);
		applet.stop();

		// Without the authorization the guarded server answers 401, which shows up in lastError
		// while no frame is shown.
		applet = started(new Host(guarded, "DOC", "live"));
		// A final copy for the lambda, since applet is reassigned.
		SiteCamLive refused = applet;
		waitFor(() -> refused.lastError.contains("401"), 3000);
		assertTrue(applet.lastError.contains("video request failed HTTP/1.0 401"), applet.lastError);
		assertEquals("", shown(applet));
		frame.dispose();

		// A server that sends two frames and closes: the part's headers reach logMessage, and the reader ends.
		List<String> logged = new CopyOnWriteArrayList<>();
		Thread reader;
		try (ServerSocket once = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket client = once.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
					// Reads and discards the request headers up to the blank line.
					for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine());
					OutputStream out = client.getOutputStream();
					out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=end\r\n\r\n".getBytes());
					// The first image follows the response headers with no part header, and no
					// boundary closes the second part before the socket closes.
					out.write(Files.readAllBytes(new File(folder, "frames/1.jpg").toPath()));
					out.write("\r\n--end\r\nContent-Type: image/jpeg\r\n\r\n".getBytes());
					out.write(Files.readAllBytes(new File(folder, "frames/2.jpg").toPath()));
				} catch (Exception e) {
				}
			}).start();
			applet = shownInit(new SiteCamLive() {
				public void logMessage(String text) {
					logged.add(text);
				}
			}, new Host(open, "FILE", "http://localhost:" + once.getLocalPort() + "/live.mwc"));
			// Taken before start, so the test can join the reader the applet starts.
			reader = applet.streamPlayer;
			applet.start();
			reader.join(3000);
		}
		assertFalse(reader.isAlive());
		// Only the red first frame is shown; the second part never replaces it.
		assertEquals("r", shown(applet));
		assertEquals(List.of("Content-Type: image/jpeg"), logged);
	}

	@Test
	void oneImageOfKnownLengthIsShown() throws Exception {
		SiteCamLive applet = shownInit(new SiteCamLive(), new Host(open, "FILE", "http://localhost:" + open.getPort() + "/still.jpg"));
		SiteCamStreamReader reader = applet.streamPlayer;
		applet.start();
		waitFor(() -> shown(applet).equals("rg"), 3000);
		assertEquals("rg", shown(applet));
		reader.join(2000);
		// After a single image the reader ends and clears its socket.
		assertNull(reader.socket);
		applet.stop();
	}

	@Test
	void theGrabberPollsImagesAndIsTheFallbackForARefusedStream() throws Exception {
		SiteCamLive applet = started(new Host(open, "DOC", "live", "USEJAVA10", "1"));
		Set<String> seen = new LinkedHashSet<>();
		for (long end = System.currentTimeMillis() + 5000; seen.size() < 3 && System.currentTimeMillis() < end; Thread.sleep(20))
			seen.add(shown(applet));
		seen.remove("");
		// At least two colours appear, so the polling shows more than one frame.
		assertTrue(seen.size() >= 2, seen.toString());
		assertTrue(imageRequests.get(0).toString().endsWith("/cam/live.mwc?images=1"));
		applet.stop();
		frame.dispose();

		int closed;
		// Binding port 0 and closing at once gives a port with nothing expected to listen on it.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		String refused = "http://localhost:" + closed + "/live.mwc";
		imageRequests.clear();
		// With REQUIRESTREAMING, a failed stream makes no image request in the next half second.
		started(new Host(open, "FILE", refused, "REQUIRESTREAMING", "1")).stop();
		Thread.sleep(500);
		assertEquals(List.of(), imageRequests);
		frame.dispose();
		// Without it, the failed stream falls back to grabbing from the same URL with ?images=1.
		applet = started(new Host(open, "FILE", refused));
		waitFor(() -> !imageRequests.isEmpty(), 3000);
		assertEquals(refused + "?images=1", imageRequests.get(0).toString());
		applet.stop();
	}

	@Test
	void theTitlePageHoldsFramesUntilItsDelayHasPassed() throws Exception {
		long start = System.currentTimeMillis();
		// /title.jpg has no port, so Host sends it to the camera's port.
		SiteCamLive applet = started(new Host(open, "DOC", "live", "titlepage", "/title.jpg", "titledelay", "1500"));
		assertNotNull(applet.imagePanel.backLogo);
		assertEquals("/title.jpg", imageRequests.get(0).getFile());
		// Before the first frame the loading label stands on the title page.
		MediaTracker tracker = new MediaTracker(applet);
		tracker.addImage(applet.titleImage, 0);
		// Waits up to a second for the title image so that paint draws it.
		tracker.waitForAll(1000);
		BufferedImage shot = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		Graphics g = shot.getGraphics();
		g.setColor(Color.BLACK);
		applet.imagePanel.paint(g);
		boolean label = false;
		for (int x = 10; x < 150; x++)
			for (int y = 8; y < 24; y++)
				label |= (shot.getRGB(x, y) & 0xFF) < 64;
		assertTrue(label);
		waitFor(() -> !shown(applet).isEmpty(), 5000);
		// The first frame must not appear until 1500 ms after the applet started.
		assertTrue(System.currentTimeMillis() - start >= 1500);
		assertFalse(shown(applet).isEmpty());
		applet.stop();
	}

	@Test
	void stopEndsTheReaderTheGrabberAndTheAudio() throws Exception {
		long before = AudioTest.SOUND.length();
		SiteCamLive applet = started(new Host(guarded, "DOC", "live", "AUDIO", "tone", "AUTH", AUTH, "BUFFERTIME", "0"));
		Thread reader = applet.streamPlayer;
		// Waits until the guarded server's tone reaches the sound file and a frame is shown.
		waitFor(() -> AudioTest.SOUND.length() > before && !shown(applet).isEmpty(), 5000);
		assertTrue(AudioTest.audioThreadAlive());
		// stop must end both the stream reader and the audio thread.
		applet.stop();
		reader.join(2000);
		assertFalse(reader.isAlive());
		waitFor(() -> !AudioTest.audioThreadAlive(), 2000);
		assertFalse(AudioTest.audioThreadAlive());
		// Started again, the stream goes on.
		String last = shown(applet);
		// Started again, the applet must show a new frame and run a new audio thread.
		applet.start();
		waitFor(() -> !shown(applet).equals(last) && AudioTest.audioThreadAlive(), 3000);
		assertNotEquals(last, shown(applet));
		applet.stop();
		frame.dispose();

		SiteCamLive grabbing = started(new Host(open, "DOC", "live", "USEJAVA10", "1"));
		Thread grabber = grabbing.fileStreamer;
		waitFor(() -> !shown(grabbing).isEmpty(), 3000);
		grabbing.stop();
		grabber.join(2000);
		assertFalse(grabber.isAlive());
		frame.dispose();

		// Stopped while a grab is under way, the grab ends its pass.
		imageRequests.clear();
		// This host's getImage sleeps 500 ms after loading, so stop arrives while a grab is under
		// way.
		SiteCamLive slow = started(new Host(open, "DOC", "live", "USEJAVA10", "1") {
			public Image getImage(URL url) {
				Image image = super.getImage(url);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				return image;
			}
		});
		waitFor(() -> !imageRequests.isEmpty(), 3000);
		// stop must return within three seconds, and the grab still shows its frame.
		assertTimeoutPreemptively(Duration.ofSeconds(3), slow::stop);
		assertFalse(shown(slow).isEmpty());

		// A grab loop that failed, here on an applet that is not shown, still lets a stop return.
		ImageGrabber failed = initialized(new Host(open, "DOC", "live", "USEJAVA10", "1")).fileStreamer;
		failed.start();
		failed.join(3000);
		// stopGrabbing must still return within a second after the loop has ended.
		assertTimeoutPreemptively(Duration.ofSeconds(1), failed::stopGrabbing);
	}
}
