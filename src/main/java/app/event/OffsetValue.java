/*
 * Immutable wrapper around one int offset, readable through the field or the getter.
 */
package app.event;

public final class OffsetValue {
  public final int offset;

  public OffsetValue(int offset) {
    super();
    this.offset = offset;
  }

  public final int getOffset() {
    return this.offset;
  }
}
