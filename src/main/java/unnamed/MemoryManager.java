/*
 * Static native entry points that allocate, resize, lock, purge and free memory blocks addressed
 * by int handles or pointers. A New call returns 0 when allocation fails, as the constructor of
 * SoundChannel checks. The private constructor means the class is never instantiated and only its
 * static members are used.
 */
package unnamed;

public class MemoryManager implements DriverServices, Lookupable, NativeLibraryHandle {
  private MemoryManager() {
  }

  public native static short MemError();

  public native static int NewHandle(int size);

  public native static int NewHandleClear(int size);

  public native static int NewPtr(int size);

  public native static int NewPtrSys(int size);

  public native static int NewPtrClear(int size);

  public native static void HLock(int handle);

  public native static void HUnlock(int handle);

  public native static void HPurge(int handle);

  public native static void HNoPurge(int handle);

  public native static int TempNewHandle(int size, short[] err);

  public native static void DisposePtr(int handle);

  public native static int GetPtrSize(int handle);

  public native static void DisposeHandle(int handle);

  public native static void SetHandleSize(int handle, int size);

  public native static int GetHandleSize(int handle);

  /**
   * This overload takes the source as a Java byte array instead of a native address.
   */
  public native static short PtrAndHand(int src, int dest, int size);

  public native static short PtrAndHand(byte[] src, int dest, int size);
}
