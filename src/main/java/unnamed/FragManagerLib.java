/*
 * Holds one shared constant, the library opened under the name "CFragManager".
 */
package unnamed;

public interface FragManagerLib extends SoundObject {
  public static final Object FRAG_MANAGER = LibraryLoader.openLibrary("CFragManager");
}
