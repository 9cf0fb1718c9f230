/*
 * Loads DriverServicesLib through LibraryLoader and shares the result as a constant.
 */
package unnamed;

public interface DriverServices extends SoundObject {

    public static final Object driverServicesHandle = LibraryLoader.openLibrary("DriverServicesLib");

}
