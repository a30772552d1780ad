/*
 * Wraps one android.util.Size value in a final field, which has a matching getter.
 */
package app.event;

import android.util.Size;

public final class SizeHolder {
  public final Size size;

  public SizeHolder(Size size) {
    super();
    this.size = size;
  }

  public final Size getSize() {
    return this.size;
  }
}
