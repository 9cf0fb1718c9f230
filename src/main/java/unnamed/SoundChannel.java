package unnamed;

/**
 * A channel record in native memory; dispose must be called to release the channel and its memory.
 */
public class SoundChannel extends PacketRecord implements Disposable {
  private boolean channelOpened = false;
  public static final int BUFFER_SIZE = 128;
  public static final short PRIORITY_LOW = 1;
  public static final short PRIORITY_MEDIUM = 3;
  public static final short PRIORITY_HIGH = 5;

  /**
   * These command records are static and shared by every channel, so each sender locks one while
   * setting its parameters and sending it.
   */
  private static final SoundCommand WAIT_COMMAND = new SoundCommand((short) 42);

  private static final SoundCommand VOLUME_COMMAND = new SoundCommand((short) 40);

  private static final SoundCommand CALLBACK_COMMAND = new SoundCommand((short) 81);

  private static final SoundCommand FLUSH_COMMAND = new SoundCommand((short) 80);

  private static final SoundCommand SYNC_COMMAND = new SoundCommand((short) 3);

  private static final SoundCommand PAUSE_COMMAND = new SoundCommand((short) 4);

  private static final SoundCommand WAIT_CALLBACK_COMMAND = new SoundCommand((short) 13);

  private static final ChannelStatus statusRecord = new ChannelStatus();
  CallbackHandler callbackHandler;

  public SoundChannel(short priority, short bufferSize) throws SoundException {
    // 1060 bytes plus 8 per queued command, e.g. 128 commands give 2084 bytes.
    super(MemoryManager.NewPtrClear(1060 + bufferSize * 8));

    // A zero handle means the allocation failed.
    if(handle == 0) {
      throw new OutOfMemoryError();
    }

    // fail early if the system heap cannot spare another 17408 bytes
    int err = MemoryManager.NewPtrSys(17408);
    if(err == 0) {
      throw new OutOfMemoryError();
    } else {
      // The probe block is only a test and is freed at once.
      MemoryManager.DisposePtr(err);
    }

    // The queue length is stored before the channel is created; getQueuedCount wraps at this
    // value.
    setStatus(bufferSize);

    // The record address goes in through a one-element array.
    err = SoundManager.SndNewChannel(new int[] {handle}, priority, 0, 0);
    checkResult(err);

    // Set only after SndNewChannel succeeds, so dispose never closes a channel that was not
    // opened.
    channelOpened = true;
    CloseableRegistry.register(this);
  }

  public SoundChannel(short priority) throws SoundException {
    this(priority, (short)BUFFER_SIZE);
  }

  public void dispose() {
    if(handle != 0) {
      if(channelOpened) {
        SoundManager.SndDisposeChannel(handle, true);
      }
      MemoryManager.DisposePtr(handle);
      // Cleared, so a later dispose or finalize frees nothing twice.
      handle = 0;
    }
  }

  public void finalize() {
    CloseableRegistry.unregister(this);
    dispose();
  }

  public void doCommand(SoundCommand cmd, boolean noWait)
    throws SoundException
  {
    int err = SoundManager.doCommand(this, cmd, noWait);
    checkResult(err);
  }

  public void doImmediate(SoundCommand newCallBack)
    throws SoundException
  {
    int err = SoundManager.doImmediate(this, newCallBack);
    checkResult(err);
  }

  public void waitMillis(int millis) throws SoundException {
    synchronized(WAIT_COMMAND) {
      WAIT_COMMAND.setParam2(millis);
      doImmediate(WAIT_COMMAND);
    }
  }

  public void setVolume(int left, short right) throws SoundException {
    synchronized(VOLUME_COMMAND) {
      // Right is doubled, e.g. 100 is sent as 200; values above 16383 wrap past the short range.
      VOLUME_COMMAND.setParam1((short) (right * 2));
      VOLUME_COMMAND.setParam2(left);
      doImmediate(VOLUME_COMMAND);
    }
  }

  public void scheduleCallback(NativeByteBuffer ptr) {
    synchronized(CALLBACK_COMMAND) {
      CALLBACK_COMMAND.setParam2(ptr.getHandle());
      doCommand(CALLBACK_COMMAND, false);
    }
  }

  public void flushChannel(NativeByteBuffer ptr) {
    synchronized(FLUSH_COMMAND) {
      FLUSH_COMMAND.setParam2(ptr.getHandle());
      doImmediate(FLUSH_COMMAND);
      // Waits 60 ms after the flush while still holding FLUSH_COMMAND.
      waitMillis(60);
    }
  }

  public void sync() throws SoundException {
    doImmediate(SYNC_COMMAND);
  }

  public void pause() throws SoundException {
    doImmediate(PAUSE_COMMAND);
  }

  public boolean queryBusy() throws SoundException {
    synchronized(statusRecord) {
      // The status size passed is the record's own 24-byte length.
      int err = SoundManager.channelStatus(this, (short)statusRecord.length(), statusRecord);
      checkStatus((short)err);
      return statusRecord.isBusy();
    }
  }

  public synchronized boolean isQueueEmpty() {
    return getCount() == getLength();
  }

  public synchronized short getQueuedCount() {
    short status = getStatus();
    short count = getCount();
    short length1 = getLength();

    // A count of -1 makes the stored queue length the answer.
    if(count == -1) {
      return status;
    }

    // walk the ring buffer from length1 until it reaches count, wrapping at status
    short queued = 0;
    // E.g. status 128, length1 126, count 1: visits 126, 127, 0 and returns 3.
    while(true) {
      short current = length1;
      length1 = (short) (current + 1);
      if(current == count) {
        return queued;
      }
      queued++;
      if(length1 == status) {
        length1 = 0;
      }
    }
  }

  /**
   * The handler is created and registered once, then the caller blocks until notified; an
   * interrupt is ignored and ends the wait early.
   */
  public synchronized void awaitCallback() {
    if(callbackHandler == null) {
      callbackHandler = new CallbackHandler(this);
      setType(callbackHandler.getHandle());
    }

    doCommand(WAIT_CALLBACK_COMMAND, false);
    try {
      wait();
    } catch(InterruptedException e) {}
  }

  void checkStatus(short err) throws SoundException {
    if(err != SoundException.NO_ERROR) {
      throw new SoundException((short)err);
    }
  }

  void checkResult(int err) throws SoundException {
    if(err != SoundException.NO_ERROR) {
      throw new SoundException(err);
    }
  }
}
