/*
 * Holds an audio sample in natively allocated memory: header fields are set through the
 * ImageHeader setters, then the sample bytes are copied in at offset 22; finalize releases the
 * memory.
 */
package unnamed;

public class NativeByteBuffer extends ImageHeader implements MemoryBlock {
	public NativeByteBuffer(byte [] data, int size, int sampleRate, int loopStart, int loopEnd) {
	super(NativeAllocator.sysMalloc(24 + size));
        setSamplePtr(0);
        setLength(size);
        setSampleRate(sampleRate);
        setLoopStart(loopStart);
        setLoopEnd(loopEnd);
        setEncode((byte) 0);
        setBaseFrequency((byte) 60);
	if (data != null)
	PointerUtil.copyArrayToPointer(data, 0, handle, 22, size);
	}

    protected void finalize() {
        int tmpHandle = handle;
        // Zeroing handle first means a repeated finalize call finds 0 and frees nothing.
        handle = 0;
	if (tmpHandle != 0)
        	NativeAllocator.sysFree(tmpHandle);
    }

	/**
	 * The loop spans the whole buffer by default: for size 1000, loopStart is 0 and loopEnd 999.
	 */
	public NativeByteBuffer(byte data[], int size, int sampleRate) {
		this(data, size, sampleRate, 0, (size - 1));
	}
	public NativeByteBuffer(int size, int sampleRate) {
		this(null, size, sampleRate, 0, (size - 1));
	}
	/**
	 * Updates length and loop end for the new size, then copies into the memory allocated by the
	 * constructor.
	 */
	public void writeBytes(byte data[], int size) {
		setLength(size);
		setLoopEnd(size - 1);
		PointerUtil.copyArrayToPointer(data, 0, handle, 22, size);
	}

}
