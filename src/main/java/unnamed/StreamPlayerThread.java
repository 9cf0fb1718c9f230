/*
 * Opens a URL connection, waits for a buffer period, and wraps the response in a
 * SiteCamAudioStream that sun.audio's AudioPlayer then plays. The constructor does all setup and
 * sets ready only if nothing threw. run starts the player and idles in 100 ms steps until the stop
 * flag is set. stopPlayback sets that flag and waits for run to clear playback before it stops the
 * player and closes the streams.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.URL;
import java.net.URLConnection;

import sun.audio.AudioPlayer;

class StreamPlayerThread extends Thread {
  volatile boolean stopPlayback = false;
  boolean ready = false;
  volatile boolean playback = false;
  URL url = null;
  URLConnection urlCon = null;
  DataOutputStream out = null;
  DataInputStream in = null;
  SiteCamAudioStream sps = null;
  SiteCamLive m_siteCamLive = null;
  String ctype;

  public StreamPlayerThread(SiteCamLive siteCamLive, String urlName) {
    m_siteCamLive = siteCamLive;
    try {
      url = new URL(urlName);
      urlCon = url.openConnection();
      urlCon.setDefaultUseCaches(false);
      urlCon.setUseCaches(false);
      urlCon.setDoOutput(false);
      urlCon.setDoInput(true);
      urlCon.setAllowUserInteraction(false);
      // A non-null auth string is sent as the Authorization request header.
      if (m_siteCamLive.auth != null)
        urlCon.setRequestProperty("Authorization", m_siteCamLive.auth);
      urlCon.connect();
      in = new DataInputStream(urlCon.getInputStream());

      ctype = urlCon.getContentType();
      m_siteCamLive.showStatus("Reading header...");
      // Pauses for getBufferTime() milliseconds before SiteCamAudioStream is built on the input
      // stream.
      sleep(m_siteCamLive.getBufferTime());

      sps = new SiteCamAudioStream(in, ctype, m_siteCamLive);

    } catch (Exception e) {
      System.out.println("catch 3");
      m_siteCamLive.showStatus(e.toString());
      System.out.println(e.toString());
      // On any exception ready stays false and sps is left unset, since building the stream is the
      // last step.
      return;
    }
    ready = true;
  }

  public boolean isReady() {
    return ready;
  }

  public void run() {
    playback = true;
    try {
      boolean firstTime = true;
      int avail;
      int nsleep = 0;
      // Frame size scaled by the buffer time in seconds: a frame size of 8000 with a 500 ms buffer
      // time gives 4000.
      int nFramesPerDelayMS = (int) (sps.getFrameSize() * (m_siteCamLive.getBufferTime() / 1000.0));
      // wait briefly once if not enough data is buffered yet
      if (!stopPlayback) {
        avail = sps.available();
        nsleep++;
        if (avail <= nFramesPerDelayMS)
          sleep(100);
      }
      AudioPlayer.player.start(sps);
      // Playback itself runs in the AudioPlayer; this loop only watches the stop flag.
      while (!stopPlayback) {
        if (sps == null)
          break;
        sleep(100);
      }
    } catch (Exception e) {
      System.out.println("play stopped " + e.toString());
    }
    playback = false;
  }

  public void stopPlayback() {
    stopPlayback = true;
    out = null;
    try {
      // Polls in 1 ms steps until run has cleared playback, so the player is stopped and the
      // stream closed only after run has left its loop.
      while (playback)
        sleep(1);
      if (sps != null) {
        AudioPlayer.player.stop(sps);
        sps.close();
        sps = null;
      }
      if (in != null) {
        in.close();
      }
    } catch (Exception e) {
    }
    url = null;
    urlCon = null;
    in = null;
  }
}
