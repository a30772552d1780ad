/*
 * Declares one method, resolveSource, whose declared result type is Slot.
 */
package app.event;

import app.model.Slot;

public final class SourceResolver {
  public final Slot resolveSource() {
    throw null;
  }
}
