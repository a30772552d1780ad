/*
 * Immutable wrapper around one int position, readable through the field or the getter.
 */
package app.event;

public final class PositionValue {
  public final int position;

  public PositionValue(int position) {
    super();
    this.position = position;
  }

  public final int getPosition() {
    return this.position;
  }
}
