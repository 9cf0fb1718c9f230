/*
 * Unchecked error that carries a numeric result code; checkError throws it for any code other than
 * NO_ERROR (0), and the message includes the code.
 */
package unnamed;

public class SoundException extends Error implements ErrorCodeSource {
  public static final short NO_ERROR = 0;
  public int errorCode;

  public SoundException(int error) {
    super("(error: " + error + ")");
    errorCode = error;
  }

  public SoundException(int error, String text) {
    super(text + "(" + error + ")");
    errorCode = error;
  }

  public static void checkError(int err) throws SoundException {
    if(err != NO_ERROR) {
      throw new SoundException(err);
    }
  }

  public int getErrorCode() {
    return errorCode;
  }
}
