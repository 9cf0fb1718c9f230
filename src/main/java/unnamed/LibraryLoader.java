/*
 * Opens a native library by name and wraps the returned id, with the flag and name, in a
 * NativeLibrary; wrapHandle wraps an existing id with no name.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public class LibraryLoader {
  public static Object openLibrary(String name) {
    return openLibraryWith(name, false);
  }

  public static Object openLibraryWith(String name, boolean flag) {
    byte bytes[];
    try {
      // MacRoman is tried first; if that charset is unavailable, the platform default encoding is
      // used instead.
      bytes = name.getBytes("MacRoman");
    } catch(UnsupportedEncodingException e) {
      bytes = name.getBytes();
    }
    int libraryId = loadNativeLibrary(bytes, flag);
    return new NativeLibrary(libraryId, flag, name);
  }

  public static Object wrapHandle(int id) {
    return new NativeLibrary(id, false, null);
  }

  private LibraryLoader() {}

  private static native int loadNativeLibrary(byte s[], boolean flag);
}
