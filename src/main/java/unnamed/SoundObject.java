/*
 * Marker interface with no members, extended by SoundLib and FragManagerLib.
 */
package unnamed;

public interface SoundObject {
}
