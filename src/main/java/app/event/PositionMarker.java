/*
 * Final class whose one-argument constructor takes a placement type; it declares no accessors.
 */
package app.event;

import app.model.PlacementType;

public final class PositionMarker {
  public PositionMarker(PlacementType position) {
    super();
  }
}
