/*
 * Gathers static entry points into native code for file specs, text encoding conversion, memory,
 * interrupt support and default file settings. The FSSpec helpers hand native code the byte data
 * of an FSSpecStruct, reached by casting it through Object to ByteArrayBuffer, and return the
 * native result unchanged.
 */
package unnamed;

import com.apple.mrj.macos.generated.FSSpecStruct;

public class NativeAllocator implements PlatformMarkers {


    /**
     * Returns the native full path for the given FSSpec.
     */

    public static int specToFullPath(FSSpecStruct spec) {
        // The cast through Object compiles whatever the declared types are, but at run time it
        // works only if the spec really is a ByteArrayBuffer; otherwise it throws
        // ClassCastException.
        return Spec2FullPath(((ByteArrayBuffer) (Object) spec).getData());
    }

    private static native int Spec2FullPath(byte[] inSpecData);


    /**
     * Fills in the FSSpec data for the given path and returns the native result.
     */

    public static short pathToFSSpec(byte[] pathName, FSSpecStruct spec) {
        // The spec's data array goes to native code along with the path, and the short result is
        // returned as is.
        return Path2FSSpec(pathName, ((ByteArrayBuffer) (Object) spec).getData());
    }

    private static native short Path2FSSpec(byte[] pathName, byte[] specData);


    /**
     * Behaves the same as the two-argument form with the flag set to false.
     */
    public static int possibleSpecToFullPath(FSSpecStruct spec) {
        return PossibleSpec2FullPath(((ByteArrayBuffer) (Object) spec).getData(), false);
    }

    public static int possibleSpecToFullPath(FSSpecStruct spec, boolean flag) {
        return PossibleSpec2FullPath(((ByteArrayBuffer) (Object) spec).getData(), flag);
    }

    private static native int PossibleSpec2FullPath(byte[] specData, boolean flag);

    public static native void DecodeEscapedFileName(byte[] fileName);

    public static native void InitializeInterruptHandlerSupport();

    public static native int GetQDGlobals();

    static native int dereference(int handle);

    /**
     * Each conversion family passes one int array, info, to its Create, Reset, Dispose and
     * conversion calls.
     */
    public static native int CreateUnicodeToTextInfoStruct(int[] info, int encoding);

    public static native void DisposeUnicodeToTextInfoStruct(int[] info);

    public static native void ResetUnicodeToTextInfoStruct(int[] info);

    /**
     * srcUsed and dstUsed are int arrays, so native code can hand counts back through them
     * alongside the int result.
     */
    public static native int CharToByteTEC(int[] info, boolean flush, char[] src, int srcStart, int srcEnd,
            byte[] dst, int dstStart, int dstEnd, int[] srcUsed, int[] dstUsed, boolean option);

    public static native int CreateTextToUnicodeInfoStruct(int[] info, int encoding);

    public static native void DisposeTextToUnicodeInfoStruct(int[] info);

    public static native void ResetTextToUnicodeInfoStruct(int[] info);

    public static native int ByteToCharTEC(int[] info, boolean flush, byte[] src, int srcStart, int srcEnd,
            char[] dst, int dstStart, int dstEnd, int[] srcUsed, int[] dstUsed, boolean option);

    /**
     * The native address comes back as an int, and sysFree takes such a value back.
     */
    public static native int sysMalloc(int size);

    public static native void sysFree(int ptr);

    public static native void macSetDefaultFileType(int fileType);

    public static native void macSetDefaultFileCreator(int creator);

    public static native short findApplicationBySignature(int signature, byte[] result);

}
