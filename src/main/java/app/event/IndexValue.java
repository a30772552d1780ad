/*
 * Immutable wrapper around one int index, readable through the field or the getter.
 */
package app.event;

public final class IndexValue {
  public final int index;

  public IndexValue(int index) {
    super();
    this.index = index;
  }

  public final int getIndex() {
    return this.index;
  }
}
