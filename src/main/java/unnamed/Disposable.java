/*
 * Declares a single method, dispose, with no arguments and no result.
 */
package unnamed;

public interface Disposable {
  public void dispose();
}
