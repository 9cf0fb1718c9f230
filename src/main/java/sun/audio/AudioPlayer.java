package sun.audio;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * Plays audio streams, each on its own AudioThread.
 */
public class AudioPlayer {
    public static final AudioPlayer player = new AudioPlayer();

    // The thread playing each stream.
    private final Hashtable<InputStream, AudioThread> threads = new Hashtable<>();

    private AudioPlayer() {
    }

    public synchronized void start(InputStream in) {
        threads.put(in, new AudioThread(in));
    }

    // Ends the stream's thread as AudioThread ends itself, so its finally quiets the channel.
    @SuppressWarnings("removal")
    public synchronized void stop(InputStream in) {
        AudioThread thread = threads.remove(in);
        if (thread != null) {
            thread.stop();
        }
    }
}
