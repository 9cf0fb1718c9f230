package unnamed;

public class NativeByteBuffer extends ImageHeader implements MemoryBlock {
	/**
	 * Allocates 24 + size bytes: ints at 0..16, bytes at 20 and 21, data from 22. For example,
	 * size 100 gives 124 bytes with data at 22..121.
	 */
	public NativeByteBuffer(byte [] data, int size, int width, int frame, int bframe) {
	super(NativeAllocator.sysMalloc(24 + size));
        setIntAt0(0);
        setIntAt4(size);
        setIntAt8(width);
        setIntAt12(frame);
        setIntAt16(bframe);
        setByteAt20((byte) 0);
        setByteAt21((byte) 60);
	if (data != null)
	PointerUtil.copyArrayToPointer(data, 0, handle, 22, size);
	}

    /**
     * The handle is cleared before freeing, so a repeated call frees nothing.
     */
    protected void finalize() {
        int tmpHandle = handle;
        handle = 0;
	if (tmpHandle != 0)
        	NativeAllocator.sysFree(tmpHandle);
    }

	public NativeByteBuffer(byte data[], int size, int width) {
		this(data, size, width, 0, (size - 1));
	}
	public NativeByteBuffer(int size, int width) {
		this(null, size, width, 0, (size - 1));
	}
	/**
	 * size must not exceed the size given at construction.
	 */
	public void writeBytes(byte data[], int size) {
		setIntAt4(size);
		setIntAt16(size - 1);
		PointerUtil.copyArrayToPointer(data, 0, handle, 22, size);
	}

}
