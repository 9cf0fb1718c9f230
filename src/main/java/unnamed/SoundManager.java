/*
 * Static bridge to native sound routines. The non-native helpers unwrap Java objects into what the
 * natives take, a record's int handle and a command's or status record's backing byte array, and
 * return the native short result unchanged. Because the constructor is private, only the static
 * members are used.
 */
package unnamed;

import com.apple.mrj.macos.generated.NumVersionStruct;

public class SoundManager implements SoundLib, Lookupable, NativeLibraryHandle {
  private SoundManager() {
  }

  public native static void SysBeep(short duration);

  public static short doCommand(PacketRecord recPtr, SndCommand theCmd, boolean noWait) {
    return SndDoCommand(recPtr.getHandle(), theCmd.getData(), noWait);
  }

  public native static short SndDoCommand(int recPtr, byte[] theCmd, boolean noWait);

  public static short doImmediate(PacketRecord recPtr, SndCommand theCmd) {
    return SndDoImmediate(recPtr.getHandle(), theCmd.getData());
  }

  public native static short SndDoImmediate(int recPtr, byte[] theCmd);

  public native static short SndNewChannel(int handles[], short synth, int init, int userRoutine);

  public native static short SndDisposeChannel(int chan, boolean quietNow);

  public static short controlChannel(short refNum, SndCommand cmd) {
    return SndControl(refNum, cmd.getData());
  }

  public native static short SndControl(short refNum, byte[] cmd);

  public static void soundManagerVersion(NumVersionStruct version) {
    // The cast through Object lets the code compile, but it throws ClassCastException at run time
    // if version is not a ByteArrayBuffer.
    SndSoundManagerVersion(((ByteArrayBuffer)(Object)version).getData());
  }

  public native static void SndSoundManagerVersion(byte[] version);

  /**
   * theStatusSize is passed as given rather than taken from the array's length.
   */
  public static short channelStatus(PacketRecord recPtr, short theStatusSize, ChannelStatus theStatus) {
    return SndChannelStatus(recPtr.getHandle(), theStatusSize, theStatus.getData());
  }

  public native static short SndChannelStatus(int recPtr, short theStatusSize, byte[] theStatus);

  public native static short GetSysBeepVolume(int sysBeepVolume[]);

  public native static short SetSysBeepVolume(int level);
}
