/*
 * Reads camera frames from an HTTP server over a raw socket and hands each decoded frame to the
 * owning SiteCamLive. run sends the request with startStreaming and parses the response with
 * readHeader. It then either reads one Content-Length image or loops in readStream over a
 * multipart/x-mixed-replace body. scanBuffer finds each boundary in the shared byte buffer, turns
 * the bytes before it into an Image through createImage, skips the part headers and moves the
 * remaining data to the front. stopStreaming sets a flag and waits until the socket field is
 * cleared.
 */
package unnamed;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;

class SiteCamStreamReader extends Thread  {
	URL		url;
	volatile Socket	socket;
	DataInputStream	input;
	boolean		debug, running;
	volatile boolean	stopRequested;
	boolean		searchingForStart;
	int		bufferSize;
	/**
	 * Received data always starts at index 0; bytesInUse counts the valid bytes and bytesScanned
	 * is where scanBuffer resumes, kept within 0..bytesInUse.
	 */
	byte[]		buffer;
	/**
	 * Holds "\r\n--" + boundary + "\r\n", so for boundary=EOM it is 9 bytes long and
	 * boundaryLength is 9.
	 */
	byte[]		boundaryBytes;
	byte		boundaryFirstByte;
	String		referer;
	int		boundaryLength;
	int		bytesInUse;
	int		bytesScanned;
	int		imageCount;
	int		imageSize;
	Toolkit		toolkit;
	SiteCamLive	owner;
	/**
	 * createImage sets this after each frame and then waits while it stays true, so frames are
	 * handed over one at a time.
	 */
	volatile boolean	imageReady;
	
	public SiteCamStreamReader (URL url, String referer, SiteCamLive owner) {
		debug = false;
		running = true;
		stopRequested = false;
		searchingForStart = true;
		bufferSize = 50000;
		boundaryLength = 0;
		bytesInUse = 0;
		bytesScanned = 0;
		imageCount = 0;
		imageSize = 0;
		toolkit = Toolkit.getDefaultToolkit();
		imageReady = false;
		this.url = url;
		buffer = new byte[bufferSize];
		this.referer = referer;
		this.owner = owner;
	}
	/**
	 * Sets the stop flag, then polls every 100 ms until socket is null. The read loop, or run after
	 * a single image or an error, clears it.
	 */
	public void stopStreaming ()
		throws Exception {
		stopRequested = true;
		while (socket != null)
			sleep (100);
	}
	public void run ()  {
		// Set only after the connection opens and the request is written. switchToFileStreamer
		// therefore receives true when the connection itself failed.
		boolean sawGoodData = false;
		String errorMessage = "";
		try {
			// An exception here skips sawGoodData, so switchToFileStreamer receives true.
			startStreaming ();
			sawGoodData = true;
			if (readHeader())
				readStream ();
			else {
				// one image, not a stream: the connection is done with
				socket.close();
				input = null;
				socket = null;
			}
		} catch (Exception e) {
			// formatError supplies the message passed to switchToFileStreamer below.
			errorMessage = owner.formatError (e, "SiteCamStream");
			try  {
				if (socket != null)
					socket.close();
			} catch (Exception v) {
			}
			input = null;
			socket = null;
		}
		if (owner != null)
			owner.switchToFileStreamer (errorMessage, !sawGoodData);
	}
	protected boolean growBuffer ()
			throws Exception {
		// The buffer grows in 40 KB steps from 50000 bytes up to 256000; a step that would
		// overshoot is cut to the cap.
		int maxSize = 256000;
		int bytesToAdd = 40 * 1024;
		int newBufferSize;
		if (bufferSize >= maxSize) {
			if (debug)
				System.out.println ("Unable to SiteCamStream::GrowBuffer past " + maxSize + " bytes.");
			// Reaching the cap before any frame was found is fatal; after at least one frame,
			// returning false makes readStream drop its data and search again.
			if (imageCount == 0)
				throw new Exception ("Unable to find image. " + bytesScanned + " bytes scanned. ");
			return false;
		}
		newBufferSize = bufferSize + bytesToAdd;
		if (newBufferSize > maxSize)
			newBufferSize = maxSize;
		// Debug only: counts "--EOM" matches left in the buffer and rescans twice, returning early
		// if the image count changes.
		if (debug) {
			System.out.println ("SiteCamStream::GrowBuffer to " + newBufferSize + " bytes. Image count: " + imageCount + " Image Size:" + imageSize + " BytesInUse " + bytesInUse);
			int failCount = 0;
			if (boundaryLength > 0) {
				String delim = "--EOM";
				byte delimBytes[] = delim.getBytes();
				for (int c = 0; c < bytesInUse; c++) {
					if (matchBytes (buffer, c, delimBytes, delim.length ()) == 0) {
						failCount++;
						matchBytes (buffer, c, boundaryBytes, boundaryLength);
						int bytesLeft = bufferSize - c;
						String  remainder = new String (buffer, c, boundaryLength);
						System.out.println (" found image " + c + " in buffer!" + remainder);
					}
				}
			}
			if (failCount > 0) {
				System.out.println ("Alert: found " + failCount + " in buffer!");
				int beforeScan = imageCount;
				scanBuffer ();
				int afterScan = imageCount;
				bytesScanned = 0;
				scanBuffer ();
				int afterRescan = imageCount;
				if (beforeScan != afterScan || afterScan != afterRescan) {
					System.out.println ("Grow buffer anomoly... " + beforeScan + " " + afterScan + " " + afterRescan);
					return true;
				}
			}
		}
		byte newBuffer[] = new byte[newBufferSize];
		// Only the bytesInUse valid bytes are kept, and bytesScanned is reset so the larger buffer
		// is scanned again from the start.
		System.arraycopy (buffer, 0, newBuffer, 0, bytesInUse);
		bufferSize = newBufferSize;
		buffer = newBuffer;
		bytesScanned = 0;
		System.gc ();
		return true;
	}
	/**
	 * Polls every 100 ms until a stop is requested or the server closes the connection. Scanning
	 * before each read lets finished frames be compacted away first. Below 10240 free bytes the
	 * buffer grows; if it cannot, all buffered data is dropped and the search restarts at the next
	 * boundary.
	 */
	protected void readStream ()
			throws Exception {
		// A read waits at most 100 ms, so a stop is still seen while the server sends nothing.
		socket.setSoTimeout (100);
		for (;!stopRequested;) {
			// available() may report 0 even while data is still on its way.
			int bytesToRead = input.available ();
			// With nothing available, a read of one byte waits for data or sees the end of the stream.
			if (bytesToRead == 0)
				bytesToRead = 1;
			if (bytesToRead > 0) {
				// Scanning first can compact finished frames away, which frees space before the
				// free-space check.
				scanBuffer ();
				int bytesLeft = bufferSize - bytesInUse;
				// At least 10240 free bytes are kept for each read, growing the buffer when fewer
				// remain.
				if (bytesLeft < 10240)
					if (growBuffer ())
						bytesLeft = bufferSize - bytesInUse;
					else {
						System.out.println ("SiteCamStream::resetting search buffer! (" + bytesInUse + ")");
						bytesLeft = bufferSize;
						bytesInUse = 0;
						bytesScanned = 0;
						searchingForStart = true;
						System.out.println (buffer);
					}
				if (bytesToRead > bytesLeft)
					bytesToRead = bytesLeft;
				int read;
				try {
					read = input.read (buffer, bytesInUse, bytesToRead);
				} catch (SocketTimeoutException e) {
					// A timeout just means no data yet; the loop goes on and checks stopRequested
					// again.
					read = 0;
				}
				// read returns -1 once the server closes the connection, which ends the loop.
				if (read < 0)
					break;
				bytesInUse += read;
				scanBuffer ();
			}
			sleep (100L, 0);
		}
		// Clearing socket here is what releases stopStreaming.
		if (socket != null)
			socket.close();
		input = null;
		socket = null;
	}
	/**
	 * Does nothing while a socket is open. owner.authHeader is inserted verbatim, so each of its
	 * lines must end in CRLF. The blank line after Accept ends the request.
	 */
	public void startStreaming ()
			throws Exception {
		if (socket != null)
			return;
		StringBuffer reqBuf = new StringBuffer ();
		reqBuf.append ("GET ").append (url.getFile().toString());
		reqBuf.append (" HTTP/1.0\r\n");
		reqBuf.append ("Connection: Keep-Alive\r\n");
		// Inserted between the other headers, so an empty authHeader sends no credentials.
		reqBuf.append (owner.authHeader);
		reqBuf.append ("User-Agent: Mozilla/4.05 (JAVA; U; ---, Nav)\r\nReferer: ").append (referer);
		reqBuf.append ("\r\n");
		reqBuf.append ("Accept: image/gif, image/jpeg, image/png\r\n\r\n");
		String reqString = reqBuf.toString();
		if (debug) {
			System.out.println ("SiteCamStream::StartStreaming ");
			System.out.println (reqString);
		}
		int port = url.getPort();
		String host = url.getHost();
		// URL.getPort returns -1 when the URL names no port, so the HTTP default 80 is used.
		if (port < 1)
			port = 80;
		if (debug)
			System.out.println ("SiteCamStream::StartStreaming new socket: " + host);
		socket = new Socket (host, port);
		try {
			OutputStream os = socket.getOutputStream();
			if (debug)
				System.out.println ("SiteCamStream::StartStreaming write request");
			os.write (reqString.getBytes());
			input = new DataInputStream (socket.getInputStream());
		} catch (Exception e) {
			// The socket field stays set when the error is rethrown; run's handler closes it again
			// and clears it.
			owner.formatError (e, "i/o stream");
			socket.close();
			throw e;
		}
		if (debug)
			System.out.println ("SiteCamStream::Started");
	}
	protected void readSingleImage (int imageSize)
			throws Exception {
		if (debug)
			System.out.println ("SiteCamStream::ReadSingleImage");
		// No growth happens here, so the whole image must fit in the free part of the current
		// buffer, at most 50000 bytes at first.
		if (imageSize < 0 || imageSize > buffer.length - bytesInUse)
			throw new Exception ("image too large " + imageSize);
		// Reads only what is available, capped at the bytes still missing, and polls every 100 ms;
		// a stop ends it early and skips createImage.
		while (input != null && !stopRequested && bytesInUse < imageSize) {
			int bytesToRead = input.available();
			if (bytesToRead > imageSize - bytesInUse)
				bytesToRead = imageSize - bytesInUse;
			if (bytesToRead > 0) {
				int read = input.read (buffer, bytesInUse, bytesToRead);
				bytesInUse += read;
			}
			sleep (100L);
		}
		if (!stopRequested) {
			if (debug)
				System.out.println ("SiteCamStream::ReadSingleImage calling CreateImage");
			createImage (0, imageSize);
		}
	}
	protected String getNextLine ()
			throws Exception {
		String nextLine = null;
		// The loop makes a single attempt; a null line means the stream ended, and that becomes an
		// exception.
		for (int retryCount = 0; retryCount < 1; retryCount++) {
			nextLine = input.readLine();
			if (nextLine != null)
				break;
			if (debug)
				System.out.println ("GetNextLine null...");
			sleep (100L);
		}
		if (debug) {
			if (nextLine != null)
				System.out.println (nextLine);
			else
				System.out.println ("unable to read datastream...");
		}
		if (nextLine == null)
			throw new Exception ("video request failed " + nextLine);
		return nextLine;
	}
	protected boolean readHeader()
			throws Exception {
		if (debug)
			System.out.println ("SiteCamStream::ReadHeader");
		String nextLine = getNextLine();
		// Any status line containing "200" is accepted; anything else aborts the stream.
		if (nextLine.indexOf ("200", 0) == -1)
			throw new Exception ("video request failed " + nextLine);
		boolean singleImage = false;
		boolean isSiteCamServer = true;
		boolean foundContentType = false;
		int imageLengthInBytes = -1;
		// Reads at most 10 header lines and stops at the first blank one, length 2 or less, which
		// ends the HTTP header.
		for (int attempt = 0; attempt < 10; attempt++) {
			nextLine = getNextLine();
			if (nextLine.length() == 0 || nextLine.length() <= 2)
				break;
			String upperCaseNextLine = nextLine.toUpperCase();
			int startIndex = upperCaseNextLine.indexOf  ("CONTENT-TYPE", 0);
			if (startIndex != -1) {
				foundContentType = true;
				// Any Content-Type other than multipart/x-mixed-replace is read as one image.
				if (upperCaseNextLine.indexOf ("MULTIPART/X-MIXED-REPLACE", 0) == -1) {
					singleImage = true;
					if (debug)
						System.out.println ("SiteCamStream::Single Image");
				} else {
					// The boundary is taken from the original-case line, since its bytes must
					// match the body exactly.
					int boundaryIndex = nextLine.indexOf ("boundary=", 0);
					if (boundaryIndex == -1)
						throw new Exception ("unknown boundary " + nextLine);
					String boundary = "\r\n--" + nextLine.substring (boundaryIndex + "boundary=".length()) + "\r\n";
					if (debug)
						System.out.println ("SiteCamStream::readheader: " + nextLine.substring (boundaryIndex + "boundary=".length()));
					boundaryLength = boundary.length();
					boundaryBytes = boundary.getBytes();
					boundaryFirstByte = boundaryBytes[0];
				}
			}
			startIndex = upperCaseNextLine.indexOf ("SERVER", 0);
			if (startIndex != -1 && nextLine.indexOf ("SiteCam", 0) != -1)
				isSiteCamServer = true;
			int contentLengthIndex = upperCaseNextLine.indexOf ("CONTENT-LENGTH: ");
			// parseInt throws on non-digits such as trailing spaces, and run's handler then ends
			// the stream.
			if (contentLengthIndex != -1)
				imageLengthInBytes = Integer.parseInt (nextLine.substring (contentLengthIndex + "CONTENT-LENGTH: ".length()));
		}
		if (!foundContentType) {
			System.out.println ("Bad URL - No Content-Type.");
			throw new Exception ("Bad URL - No Content-Type.");
		}
		if (singleImage) {
			if (imageLengthInBytes < 0) {
				if (debug)
					System.out.println ("Bad Content-length.");
			} else {
				readSingleImage (imageLengthInBytes);
			}
			// false tells run that the connection is finished and readStream must not run.
			return false;
		}
		if (!isSiteCamServer) {
			if (debug)
				System.out.println ("Not a SiteCam video stream.");
			throw new Exception ("Not a SiteCam video stream.  Contact info@vendor.example for porting information.");
		}
		return true;
	}
	/**
	 * Returns 0 on a match and -1 otherwise; callers must make sure startIndex + bytesToScan stays
	 * within source.
	 */
	protected int matchBytes (byte source[], int startIndex, byte searchBytes[], int bytesToScan) {
		for (int compareIndex = 0; compareIndex < bytesToScan; compareIndex++)
			if (source[compareIndex + startIndex] != searchBytes[compareIndex])
				return -1;
		return 0;
	}
	protected synchronized void waitForImage (Image image)
			throws Exception {
		MediaTracker mt = new MediaTracker (owner);
		mt.addImage (image, 1);
		// Waits at most one second for decoding and does not check for load errors.
		mt.waitForAll (1000L);
	}
	protected synchronized boolean createImage (int startIndex, int bytesInImage) {
		if (owner == null) {
			return false;
		}
		try {
			imageSize = bytesInImage;
			// The copy lets scanBuffer compact or overwrite the shared buffer while the Image
			// still decodes its bytes.
			byte dupBuffer[] = new byte[bytesInImage];
			System.arraycopy (buffer, startIndex, dupBuffer, 0, bytesInImage);
			Image image = toolkit.createImage (dupBuffer);
			waitForImage (image);
			imageCount++;
			imageReady = true;
			// Frames are held back until the owner's delay has elapsed, then shown.
			while (!owner.isDelayElapsed()) 
				sleep (1L);
			owner.setTitleImage (image);
			// Blocks the reader thread, polling every 20 ms until imageReady is cleared or a stop
			// is requested.
			for (; !stopRequested && imageReady; sleep (20L));
			return true;
		} catch (Exception e) {
			owner.formatError (e, "CreateImage err");
		}
		return false;
	}
	protected void scanBuffer ()
			throws Exception {
		int sourceIndex = 0;
		if (bytesScanned < 0 || bytesScanned > bytesInUse)
			throw new Exception ("fBytesScanned err" + bytesInUse + ", " + bytesScanned);
		if (buffer == null)
			throw new Exception ("fBuffer == null");
		int bytesLeft = bytesInUse - bytesScanned;
		// Fewer than 500 unscanned bytes are left for the next read to add to.
		if (bytesLeft < 500)
			return;
		for (sourceIndex = bytesScanned; sourceIndex < bytesInUse; sourceIndex++) {
			bytesLeft = bytesInUse - sourceIndex;
			if (searchingForStart) {
				if (bytesLeft < boundaryLength)
					return;
				// The first-byte test skips most positions before the full matchBytes comparison.
				if (buffer[sourceIndex] == boundaryFirstByte && matchBytes (buffer, sourceIndex, boundaryBytes, boundaryLength) == 0) {
					if (debug && imageCount == 0)
						System.out.println ("Got image at " + sourceIndex);
					searchingForStart = false;
					// The frame is every byte from index 0 up to the boundary, since earlier
					// compaction moved its start to the front.
					createImage (0, sourceIndex);
					sourceIndex += boundaryLength;
					bytesScanned = sourceIndex;
				}
			} else {
				// Four bytes must remain so the CRLF CRLF test below stays inside the valid data.
				if (bytesLeft < 4)
					return;
				// Inter-frame data ends at a blank line (CRLF CRLF or LF LF).
				int incCurrentIndex = 0;
				if (buffer[sourceIndex] == 13 && buffer[sourceIndex + 1] == 10 && buffer[sourceIndex + 2] == 13 && buffer[sourceIndex + 3] == 10)
					incCurrentIndex = 4;
				else
				if (buffer[sourceIndex] == 10 && buffer[sourceIndex + 1] == 10)
					incCurrentIndex = 2;
				if (incCurrentIndex != 0) {
					try {
						// The part header text between the boundary and the blank line goes to the
						// owner's log.
						String interFrameData = new String (buffer, bytesScanned, sourceIndex - bytesScanned);
						owner.logMessage (interFrameData);
						interFrameData = null;
					} catch (Exception e) {
						owner.formatError (e, "Calling HandleInterframeData");
					}
					sourceIndex += incCurrentIndex;
					// Moves the bytes after the blank line to the front: with bytesInUse 2000 and
					// CRLF CRLF at 100, bytesLeft is 1900, the copy starts at 104 and 1896 bytes
					// remain.
					int src = bytesLeft - incCurrentIndex;
					searchingForStart = true;
					System.arraycopy (buffer, sourceIndex, buffer, 0, src);
					bytesInUse = src;
					bytesScanned = 0;
					// In debug, the data that follows must begin with byte 0xFF, as a JPEG start
					// marker does.
					if (debug && src > 0 && buffer[0] != -1)
						throw new Exception ("unexpected image start ");
				}
			}
		}
	}
}
