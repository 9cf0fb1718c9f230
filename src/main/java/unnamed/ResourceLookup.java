/*
 * Interface for a lookup source: readiness, a description, its elements, and lookup of ids by
 * string.
 */
package unnamed;

import java.util.Enumeration;

public interface ResourceLookup {
  public boolean isReady();
  public String getDescription();
  public Enumeration elements();
  public int lookupId(String id) throws LinkageError;
}
