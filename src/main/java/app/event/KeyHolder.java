/*
 * Immutable wrapper around a single key string, which has a matching getter.
 */
package app.event;

public final class KeyHolder {
  public final String key;

  public KeyHolder(String key) {
    super();
    this.key = key;
  }

  public final String getKey() {
    return this.key;
  }
}
