/*
 * Owns the handle of a native interrupt handler: the constructor creates it for an object and a
 * set of flags, and dispose releases it and zeroes the handle.
 */
package unnamed;

/**
 * Holds the handle of a native interrupt handler created for an object.
 */
public class InterruptHandler {

    static {
        // Native support is set up once, before any handler can be created.
        NativeAllocator.InitializeInterruptHandlerSupport();
    }

    int handle;

    protected InterruptHandler(int inFlags, Object inObject) {
        handle = NewInterruptHandler(inObject, inFlags);
    }


    public void dispose() {
        // The zero check makes a second call to dispose do nothing.
        if (handle != 0) {
            DisposeInterruptHandler(handle);
            handle = 0;
        }
    }

    public int getHandle() {
        return handle;
    }

    private static native int NewInterruptHandler(Object inObject, int inFlags);

    private static native void DisposeInterruptHandler(int hdlr);
}
