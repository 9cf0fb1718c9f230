/*
 * Holds one shared constant, the native library opened under the name "SoundLib".
 */
package unnamed;

public interface SoundLib extends SoundObject {
  public static final Object SOUND_LIB = LibraryLoader.openLibrary("SoundLib");
}
