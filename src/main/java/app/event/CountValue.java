/*
 * Immutable wrapper around one int count, readable through the field or the getter.
 */
package app.event;

public final class CountValue {
  public final int count;

  public CountValue(int count) {
    super();
    this.count = count;
  }

  public final int getCount() {
    return this.count;
  }
}
