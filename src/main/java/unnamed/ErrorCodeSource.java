package unnamed;

/**
 * Something that carries a Toolbox result code.
 */
public interface ErrorCodeSource {
  public int getErrorCode();
}
