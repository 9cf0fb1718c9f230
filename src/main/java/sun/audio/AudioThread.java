package sun.audio;

import java.io.InputStream;

import sun.audio.CCITT.ULawToLinear;

class AudioThread extends Thread {
    InputStream itsInput;
    AudioChannel itsChannel;

    private static final ThreadGroup mainThreadGroup;
    // Counter used to number the audio thread names.
    private static int audioThreadCount = 0;

    static {
        mainThreadGroup = getMainThreadGroup();
    }

    // How long to sleep waiting for available in queue
    static final long kSleepDuration = 1000;
    static final int kBufferSize = 8192;
    static final short kCommandQueueSize = 5;

    AudioThread(InputStream in) {
        // Threads are named AudioThread-0, AudioThread-1, ... in construction order.
        super(mainThreadGroup, "AudioThread-" + audioThreadCount++);
        itsInput = in;
        // The channel plays on the sampled synthesizer and holds 6 buffers of 8192 bytes.
        itsChannel = new AudioChannel(kBufferSize, AudioChannel.SAMPLED_SYNTH, kCommandQueueSize);

        // As a daemon the thread does not keep the VM alive, and it starts running as soon as it
        // is constructed.
        setDaemon(true);
        start();
    }

    public void run() {
        AudioChannel audioChannel = itsChannel;
        try {
            byte[] buffer = new byte[kBufferSize];
            InputStream in = itsInput;

            for (; ; ) {
                int count = in.read(buffer);
                // Both -1 (end of stream) and a zero-byte read end playback; queued sound is
                // awaited before the thread stops itself.
                if (count <= 0) {
                    audioChannel.awaitCallback();
                    stop(); // End of stream is a stop condition
                    continue;
                }

                // Convert from ulaw to byte
                for (int i = count - 1; i >= 0; i--) {
                    // Masking with 0xFF turns the signed byte into a table index of 0..255.
                    buffer[i] = ulaw2linear[buffer[i] & 0xFF];
                }

                // Blocking wait since command queue has a maximum size
                while (audioChannel.isQueueFull()) {
                    try {
                        sleep(kSleepDuration);
                    } catch (InterruptedException e) {
                    }
                }
                audioChannel.PlaySound(buffer, count);
            }
        } catch (ThreadDeath te) {
            // Rethrown so that stop() actually ends the thread instead of being logged as an
            // error.
            throw te;
        } catch (Throwable e) {
            System.err.println("AudioThread.run: " + e);
            e.printStackTrace(System.err);
        } finally {
            // The "finally" clause guarantees cleanup before thread death
            if (audioChannel.Valid()) {
                audioChannel.quiet();
            }
            itsChannel = null;
        }
    }

    private static final ThreadGroup getMainThreadGroup() {
        // Walk up to the group just below the root of the group tree
        ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();
        // Stops at the group whose parent is the root; if the current group is the root itself,
        // the root is returned.
        while (threadGroup.getParent() != null && threadGroup.getParent().getParent() != null) {
            threadGroup = threadGroup.getParent();
        }
        return threadGroup;
    }

    private final static byte ulaw2linear[] = new byte[256];

    static {
        for (int ulaw = 0; ulaw < 256; ulaw++) {
            // Reduces the 16-bit value to an offset 8-bit sample: 0xFF converts to 0, giving 128
            // (silence); 0x00 converts to -32124, giving -126 + 128 = 2.
            ulaw2linear[ulaw] = (byte) ((ULawToLinear.convert((byte) ulaw) >> 8) + 128);
        }
    }
}
