/*
 * Holds one shared constant, set from LibraryLoader.openLibrary when the interface initializes.
 */
package unnamed;

public interface PlatformMarkers extends SoundObject {
	public final static Object platformTag = LibraryLoader.openLibrary("AppleJava");
}
