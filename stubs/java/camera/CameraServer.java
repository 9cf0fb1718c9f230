package camera;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import unnamed.AdaptiveCodec;
import unnamed.AdpcmCodec;
import unnamed.AdpcmCodec2;
import unnamed.ByteCodec;
import unnamed.SubbandCoder;

/**
 * Stand-in for the camera's web server. It serves the files of a folder (the JNLP, the applet
 * jar, a title image); NAME.mwc and NAME.sp stream the JPEG files of a frames folder in turn as
 * multipart/x-mixed-replace, and with ?images=1 answer the next frame alone; NAME.aud answers a
 * 16-bit little-endian mono PCM file encoded with the project's codec, its Content-Type carrying
 * "codec,rate". With an authorization setting, a request without that exact Authorization header
 * gets 401.
 *
 * java -Dport=80 -Dframes=DIR -Dpcm=FILE -Dcodec=g721 -Drate=8000 [-Dauth=...] camera.CameraServer FOLDER
 */
public class CameraServer extends Thread {
	static final String BOUNDARY = "frame";
	final ServerSocket server;
	final File folder, frames, pcm;
	final String codec, auth;
	final int rate;
	int nextFrame = 0;

	public CameraServer(int port, File folder, File frames, File pcm, String codec, int rate, String auth) throws IOException {
		server = new ServerSocket(port);
		this.folder = folder;
		this.frames = frames;
		this.pcm = pcm;
		this.codec = codec;
		this.rate = rate;
		this.auth = auth;
		setDaemon(true);
	}

	public static void main(String[] args) throws IOException {
		String frames = System.getProperty("frames"), pcm = System.getProperty("pcm");
		new CameraServer(Integer.getInteger("port", 80), new File(args.length > 0 ? args[0] : "."),
				frames == null ? null : new File(frames), pcm == null ? null : new File(pcm),
				System.getProperty("codec", "ulaw"), Integer.getInteger("rate", 8000), System.getProperty("auth")).run();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	public void run() {
		try {
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> answer(socket)).start();
			}
		} catch (IOException e) {
			// the server was closed
		}
	}

	void answer(Socket socket) {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
			String[] request = in.readLine().split(" ");
			boolean authorized = auth == null;
			for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
				authorized |= line.equals("Authorization: " + auth);
			OutputStream out = s.getOutputStream();
			String path = request[1].replaceFirst("\\?.*", "");
			String name = path.substring(path.lastIndexOf('/') + 1);
			boolean head = request[0].equals("HEAD");
			if (!authorized) {
				out.write("HTTP/1.0 401 Unauthorized\r\nContent-Length: 0\r\n\r\n".getBytes());
			} else if (request[1].endsWith("?images=1")) {
				send(out, "image/jpeg", frame(), head);
			} else if (name.endsWith(".mwc") || name.endsWith(".sp")) {
				stream(out);
			} else if (name.endsWith(".aud")) {
				send(out, codec + "," + rate, encode(codecNamed(codec), Files.readAllBytes(pcm.toPath())), head);
			} else if (new File(folder, name).isFile()) {
				send(out, type(name), Files.readAllBytes(new File(folder, name).toPath()), head);
			} else {
				out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
			}
			out.flush();
		} catch (Exception e) {
			// the client went away
		}
	}

	static void send(OutputStream out, String type, byte[] body, boolean head) throws IOException {
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
		if (!head)
			out.write(body);
	}

	static String type(String name) {
		return name.endsWith(".jnlp") ? "application/x-java-jnlp-file"
				: name.endsWith(".jar") ? "application/java-archive"
				: name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
	}

	/** Each frame, then the boundary, the part's headers and a blank line, until the client leaves. */
	void stream(OutputStream out) throws Exception {
		out.write(("HTTP/1.0 200 OK\r\nServer: SiteCam stand-in\r\nContent-Type: multipart/x-mixed-replace;boundary="
				+ BOUNDARY + "\r\n\r\n").getBytes());
		while (true) {
			out.write(frame());
			out.write(("\r\n--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\n\r\n").getBytes());
			out.flush();
			sleep(200);
		}
	}

	synchronized byte[] frame() throws IOException {
		File[] files = frames.listFiles((dir, n) -> n.endsWith(".jpg"));
		Arrays.sort(files);
		return Files.readAllBytes(files[nextFrame++ % files.length].toPath());
	}

	public static AdaptiveCodec codecNamed(String name) {
		switch (name) {
		case "ulaw": return new ByteCodec();
		case "g723.24": return new AdpcmCodec2();
		case "g723.40": return new AdpcmCodec();
		case "g721": return new SubbandCoder();
		default: throw new IllegalArgumentException("no codec " + name);
		}
	}

	/** Encodes little-endian 16-bit samples as linear input, packing codes least significant bit first. */
	public static byte[] encode(AdaptiveCodec coder, byte[] pcm) {
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		int bits = coder.bitsPerSymbol(), held = 0, count = 0;
		for (int i = 0; i + 1 < pcm.length; i += 2) {
			held |= (coder.encode((short) ((pcm[i] & 0xFF) | pcm[i + 1] << 8), 3) & ((1 << bits) - 1)) << count;
			for (count += bits; count >= 8; count -= 8, held >>>= 8)
				packed.write(held);
		}
		if (count > 0)
			packed.write(held);
		return packed.toByteArray();
	}
}
