/*
 * Subclass of InterruptHandler that passes one fixed event mask and the given object.
 */
package unnamed;

class CallbackHandler extends InterruptHandler {
  private static final int EVENT_MASK =
    ProcInfo.parameter(1, 4) |
    ProcInfo.parameter(2, 4);

  public CallbackHandler(Object o) {
    super(EVENT_MASK, o);
  }
}
