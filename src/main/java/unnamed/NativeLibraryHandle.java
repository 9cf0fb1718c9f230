package unnamed;

/**
 * Holds the handle of the native InterfaceLib library.
 *
 */
public abstract interface NativeLibraryHandle extends SoundObject
{

	/**
	 * Library handle.
	 */
	public static Object libraryHandle = LibraryLoader.openLibrary("InterfaceLib");
}
