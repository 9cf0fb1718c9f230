/*
 * Wraps a compressed audio InputStream and decodes it as it is read. The constructor picks a codec
 * from a token in the info string and a sample rate of 4000 or 8000 from the string's ending,
 * throwing if either is missing. read turns the requested decoded length into a compressed byte
 * count, fills a reusable buffer from the source and has the codec decode into the caller's array.
 * close sets the SiteCamLive status to "closed" and clears its audio before closing the source.
 */
package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class SiteCamAudioStream extends FilterInputStream {
  AdaptiveCodec decoder;
  int sampleRate;
  InputStream source;
  String streamInfo;
  SiteCamLive siteCam;
  byte[] buffer;

  public SiteCamAudioStream(InputStream is, String info, SiteCamLive sc) throws Exception {
    super(is);
    decoder = null;
    sampleRate = 0;
    buffer = null;
    source = is;
    streamInfo = info;
    siteCam = sc;
    sc.setStatus(streamInfo);
    // Tokens are tried in this order, so the first match wins; for example, "ulaw,8000" selects
    // ByteCodec.
    if(streamInfo.indexOf("ulaw,") != -1)
      decoder = new ByteCodec();
    else
    if(streamInfo.indexOf("g723.24,") != -1)
      decoder = new AdpcmCodec2();
    else
    if(streamInfo.indexOf("g723.40,") != -1)
      decoder = new AdpcmCodec();
    else
    if(streamInfo.indexOf("g721,") != -1)
      decoder = new SubbandCoder();
    else {
      // With no codec token, an "error_" token makes the exception message the rest of the string
      // from that token.
      int errorIndex = streamInfo.indexOf("error_");
      if(errorIndex != -1) {
        String message = new String(streamInfo.getBytes(), errorIndex, streamInfo.length() - errorIndex);
        throw new Exception(message);
      } else {
        throw new Exception("No valid decoder found");
      }
    }
    // For example, "g721,8000" gives 8000, while "g721,16000" throws.
    if(streamInfo.endsWith(",4000"))
      sampleRate = 4000;
    else
    if(streamInfo.endsWith(",8000"))
      sampleRate = 8000;
    else
      throw new Exception("No valid sample rate found");
  }

  public int read(byte dest[], int offset, int length) throws IOException {
    // length counts decoded bytes; for example, 8000 Hz at 4 bits and length 1024 gives
    // 8000*4*1024/64000 = 512 compressed bytes.
    int compressedLength = (sampleRate * decoder.bitsPerSymbol() * length) / 64000;
    if((sampleRate * decoder.bitsPerSymbol() * length) % 64000 != 0) {
      throw new IOException("compressed fractional read");
    }
    // The buffer only grows and is reused from one read to the next.
    if(buffer == null || buffer.length < compressedLength) {
      buffer = new byte[compressedLength];
    }
    int read = source.read(buffer, 0, compressedLength);
    // A result of 0 or -1 from the first read is returned as is, so the end of the stream yields
    // -1 with nothing decoded.
    if(read <= 0) {
      return read;
    }
    // Reads on until compressedLength bytes are in or the stream ends.
    while(read < compressedLength) {
      int more = source.read(buffer, read, compressedLength - read);
      if(more <= 0)
        break;
      read += more;
    }
    // Any nonzero codec result is treated as a failure.
    if(decoder.packSymbols(sampleRate, buffer, read, offset, dest) != 0) {
      throw new IOException("SiteCam audio decoder error");
    } else {
      // Reports the samples decoded from the bytes read, doubled at 4000 Hz.
      int decoded = read * 8 / decoder.bitsPerSymbol();
      return sampleRate == 4000 ? decoded * 2 : decoded;
    }
  }

  public long skip(long n) throws IOException {
    // n must cover whole bytes, e.g. at 3 bits per symbol n must be a multiple of 8; n decoded
    // bytes are converted to compressed bytes as read does, and back.
    if((n * (long)decoder.bitsPerSymbol()) % 8L != 0L) {
      throw new IOException("Invalid skip amount...");
    } else {
      // For example, at 8000 Hz and 4 bits, n 1024 skips 512 compressed bytes, and 512*64000/32000
      // reports 1024.
      long skipped = source.skip((sampleRate * decoder.bitsPerSymbol() * n) / 64000);
      return skipped * 64000 / (sampleRate * decoder.bitsPerSymbol());
    }
  }

  public int available() throws IOException {
    return source.available();
  }

  public void close() throws IOException {
    siteCam.setStatus("closed");
    siteCam.clearAudio();
    source.close();
  }

  public synchronized void mark(int readlimit) {
    source.mark(readlimit);
  }

  public synchronized void reset() throws IOException {
    source.reset();
  }

  public boolean markSupported() {
    return source.markSupported();
  }

  public int getFrameSize() {
    // Compressed bytes per second; for example, 8000 Hz at 4 bits gives 4000.
    return (sampleRate * decoder.bitsPerSymbol()) / 8;
  }
}
