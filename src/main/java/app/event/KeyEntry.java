/*
 * Holds one key string that is fixed at construction and exposed by getKey.
 */
package app.event;

public final class KeyEntry {
  public final String key;

  public KeyEntry(String key, boolean consumed) {
    super();
    this.key = key;
  }

  public final String getKey() {
    return this.key;
  }
}
