package unnamed;

/**
 * Procedure-information bits that describe a routine's stack parameters to the Toolbox.
 */
public class ProcInfo {
  private ProcInfo() {}

  /**
   * Two bits per parameter from bit 6 on, holding the size code 1, 2 or 3 for 1, 2 or 4 bytes.
   */
  public static int parameter(int index, int size) {
    int code = size == 1 ? 1 : size == 2 ? 2 : 3;
    return code << (6 + 2 * (index - 1));
  }
}
