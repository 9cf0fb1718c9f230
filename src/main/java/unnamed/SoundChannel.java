package unnamed;

/**
 * A channel record in native memory; dispose must be called to release the channel and its memory.
 */
public class SoundChannel extends PacketRecord implements Disposable {
  private boolean channelOpened = false;
  public static final int BUFFER_SIZE = 128;
  public static final short SQUARE_WAVE_SYNTH = 1;
  public static final short WAVE_TABLE_SYNTH = 3;
  public static final short SAMPLED_SYNTH = 5;

  /**
   * These command records are static and shared by every channel, so each sender locks one while
   * setting its parameters and sending it.
   */
  private static final SoundCommand FREQ_COMMAND = new SoundCommand((short) 42);

  private static final SoundCommand FREQ_DURATION_COMMAND = new SoundCommand((short) 40);

  private static final SoundCommand BUFFER_COMMAND = new SoundCommand((short) 81);

  private static final SoundCommand SOUND_COMMAND = new SoundCommand((short) 80);

  private static final SoundCommand QUIET_COMMAND = new SoundCommand((short) 3);

  private static final SoundCommand FLUSH_COMMAND = new SoundCommand((short) 4);

  private static final SoundCommand CALLBACK_COMMAND = new SoundCommand((short) 13);

  private static final ChannelStatus statusRecord = new ChannelStatus();
  CallbackHandler callbackHandler;

  public SoundChannel(short synth, short bufferSize) throws SoundException {
    // 1060 bytes plus 8 per queued command, e.g. 128 commands give 2084 bytes.
    super(MemoryManager.NewPtrClear(SIZE + bufferSize * SndCommand.SIZE));

    // A zero handle means the allocation failed.
    if(handle == 0) {
      throw new OutOfMemoryError();
    }

    // fail early if the system heap cannot spare another 17408 bytes
    int probe = MemoryManager.NewPtrSys(17408);
    if(probe == 0) {
      throw new OutOfMemoryError();
    } else {
      // The probe block is only a test and is freed at once.
      MemoryManager.DisposePtr(probe);
    }

    // The queue length is stored before the channel is created; getFreeCount wraps at this
    // value.
    setQLength(bufferSize);

    // The record address goes in through a one-element array.
    int err = SoundManager.SndNewChannel(new int[] {handle}, synth, 0, 0);
    checkResult(err);

    // Set only after SndNewChannel succeeds, so dispose never closes a channel that was not
    // opened.
    channelOpened = true;
    CloseableRegistry.register(this);
  }

  public SoundChannel(short synth) throws SoundException {
    this(synth, (short)BUFFER_SIZE);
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

  public void doImmediate(SoundCommand cmd)
    throws SoundException
  {
    int err = SoundManager.doImmediate(this, cmd);
    checkResult(err);
  }

  public void playFrequency(int frequency) throws SoundException {
    synchronized(FREQ_COMMAND) {
      FREQ_COMMAND.setParam2(frequency);
      doImmediate(FREQ_COMMAND);
    }
  }

  public void playTone(int frequency, short millis) throws SoundException {
    synchronized(FREQ_DURATION_COMMAND) {
      // The duration goes in half milliseconds, e.g. 100 is sent as 200; values above 16383 wrap
      // past the short range.
      FREQ_DURATION_COMMAND.setParam1((short) (millis * 2));
      FREQ_DURATION_COMMAND.setParam2(frequency);
      doImmediate(FREQ_DURATION_COMMAND);
    }
  }

  public void playBuffer(NativeByteBuffer ptr) {
    synchronized(BUFFER_COMMAND) {
      BUFFER_COMMAND.setParam2(ptr.getHandle());
      doCommand(BUFFER_COMMAND, false);
    }
  }

  public void playSampledSound(NativeByteBuffer ptr) {
    synchronized(SOUND_COMMAND) {
      SOUND_COMMAND.setParam2(ptr.getHandle());
      doImmediate(SOUND_COMMAND);
      // Plays it at note 60, the base frequency of every header, while still holding SOUND_COMMAND.
      playFrequency(60);
    }
  }

  public void quiet() throws SoundException {
    doImmediate(QUIET_COMMAND);
  }

  public void flush() throws SoundException {
    doImmediate(FLUSH_COMMAND);
  }

  public boolean queryBusy() throws SoundException {
    synchronized(statusRecord) {
      // The status size passed is the record's own 24-byte length.
      int err = SoundManager.channelStatus(this, (short)statusRecord.length(), statusRecord);
      checkStatus((short)err);
      return statusRecord.isBusy();
    }
  }

  public synchronized boolean isQueueFull() {
    return getQHead() == getQTail();
  }

  public synchronized short getFreeCount() {
    short qLength = getQLength();
    short qHead = getQHead();
    short qTail = getQTail();

    // A qHead of -1 (an empty queue) makes the stored queue length the answer.
    if(qHead == -1) {
      return qLength;
    }

    // walk the ring buffer from qTail until it reaches qHead, wrapping at qLength
    short free = 0;
    // E.g. qLength 128, qTail 126, qHead 1: visits 126, 127, 0 and returns 3.
    while(true) {
      short current = qTail;
      qTail = (short) (current + 1);
      if(current == qHead) {
        return free;
      }
      free++;
      if(qTail == qLength) {
        qTail = 0;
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
      setCallBack(callbackHandler.getHandle());
    }

    doCommand(CALLBACK_COMMAND, false);
    try {
      wait();
    } catch(InterruptedException e) {}
  }

  void checkStatus(short err) throws SoundException {
    if(err != SoundException.NO_ERROR) {
      throw new SoundException(err);
    }
  }

  void checkResult(int err) throws SoundException {
    if(err != SoundException.NO_ERROR) {
      throw new SoundException(err);
    }
  }
}
