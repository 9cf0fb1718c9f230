package sun.audio;

import unnamed.NativeByteBuffer;
import unnamed.SoundChannel;

// AudioChannel is like a SndChannel, except that each sound command
// is allocated its own data area.
class AudioChannel extends SoundChannel {
    // An array of native heap buffers.
    NativeByteBuffer[] itsSoundHeaders;

    // Index of the buffer to use for the next sound
    int itsNextIndex;

    AudioChannel(int bufferSize, short synth, short commandQSize) {
        super(synth, commandQSize);

        // One buffer more than the command queue size; PlaySound hands them out in turn, so the
        // buffer being filled is the one used longest ago.
        int numBuffers = commandQSize + 1;
        itsSoundHeaders = new NativeByteBuffer[numBuffers];

        for (int i = 0; i < numBuffers; i++) {
            itsSoundHeaders[i] = new NativeByteBuffer(bufferSize, 500 * 1024 * 1024);
        }
        itsNextIndex = 0;
    }

    void PlaySound(byte[] source, int count) {
        if (Valid()) {
            // Post-increment takes the current slot; the wrap below keeps itsNextIndex within
            // 0..length-1.
            NativeByteBuffer soundHeader = itsSoundHeaders[itsNextIndex++];

            // Wrap around if we are at the end of our soundheader array
            if (itsNextIndex >= itsSoundHeaders.length) {
                itsNextIndex = 0;
            }
            soundHeader.writeBytes(source, count);
            playBuffer(soundHeader);
        }
    }

    boolean Valid() {
        // A zero handle means there is no native channel, so nothing is played or quieted.
        return handle != 0;
    }

}
