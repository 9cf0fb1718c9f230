/*
 * Copies between Java primitive arrays and native memory, in both directions. The native side is
 * given either as a plain pointer or as a handle, each passed as an int. Every family has one
 * overload per primitive array type, from byte to double, so the caller picks the one matching its
 * array's element type. Offsets and counts go straight to native code, which does all of the
 * copying, and none of these methods returns a value.
 */
package unnamed;

public class PointerUtil implements PlatformMarkers {


    /**
     * Moves count elements of src, starting at srcOffset, into the native block at dst, displaced
     * by dstOffset.
     */
    static native public void copyArrayToPointer(
            byte[] src, int srcOffset, int dst, int dstOffset, int count);

    static native public void copyArrayToPointer(
            short[] src, int srcOffset, int dst, int dstOffset, int count);

    static native public void copyArrayToPointer(
            char[] src, int srcOffset, int dst, int dstOffset, int count);

    static native public void copyArrayToPointer(
            int[] src, int srcOffset, int dst, int dstOffset, int count);

    static native public void copyArrayToPointer(
            long[] src, int srcOffset, int dst, int dstOffset, int count);

    static native public void copyArrayToPointer(
            float[] src, int srcOffset, int dst, int dstOffset, int count);

    static native public void copyArrayToPointer(
            double[] src, int srcOffset, int dst, int dstOffset, int count);


    /**
     * Works in the reverse direction: reads from the native block at src plus srcOffset into dst,
     * starting at dstOffset.
     */
    static native public void copyPointerToArray(
            int src, int srcOffset, byte[] dst, int dstOffset, int count);

    static native public void copyPointerToArray(
            int src, int srcOffset, short[] dst, int dstOffset, int count);

    static native public void copyPointerToArray(
            int src, int srcOffset, char[] dst, int dstOffset, int count);

    static native public void copyPointerToArray(
            int src, int srcOffset, int[] dst, int dstOffset, int count);

    static native public void copyPointerToArray(
            int src, int srcOffset, long[] dst, int dstOffset, int count);

    static native public void copyPointerToArray(
            int src, int srcOffset, float[] dst, int dstOffset, int count);

    static native public void copyPointerToArray(
            int src, int srcOffset, double[] dst, int dstOffset, int count);


    /**
     * Like copyArrayToPointer, but the native destination is named by a handle instead of a
     * pointer.
     */
    static native public void copyArrayToHandle(
            byte[] src, int srcOffset, int dst, int dstOffset, int count);

    static native public void copyArrayToHandle(
            short[] src, int srcOffset, int dst, int dstOffset, int count);

    static native public void copyArrayToHandle(
            char[] src, int srcOffset, int dst, int dstOffset, int count);

    static native public void copyArrayToHandle(
            int[] src, int srcOffset, int dst, int dstOffset, int count);

    static native public void copyArrayToHandle(
            long[] src, int srcOffset, int dst, int dstOffset, int count);

    static native public void copyArrayToHandle(
            float[] src, int srcOffset, int dst, int dstOffset, int count);

    static native public void copyArrayToHandle(
            double[] src, int srcOffset, int dst, int dstOffset, int count);


    /**
     * Like copyPointerToArray, but the native source is named by a handle.
     */
    static native public void copyHandleToArray(
            int src, int srcOffset, byte[] dst, int dstOffset, int count);

    static native public void copyHandleToArray(
            int src, int srcOffset, short[] dst, int dstOffset, int count);

    static native public void copyHandleToArray(
            int src, int srcOffset, char[] dst, int dstOffset, int count);

    static native public void copyHandleToArray(
            int src, int srcOffset, int[] dst, int dstOffset, int count);

    static native public void copyHandleToArray(
            int src, int srcOffset, long[] dst, int dstOffset, int count);

    static native public void copyHandleToArray(
            int src, int srcOffset, float[] dst, int dstOffset, int count);

    static native public void copyHandleToArray(
            int src, int srcOffset, double[] dst, int dstOffset, int count);

}
