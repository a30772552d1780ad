/*
 * Wraps one Hand value in a final field named palm.
 */
package app.event;

import app.palm.Hand;

public final class PalmHolder {
  public final Hand palm;

  public PalmHolder(Hand palm) {
    super();
    this.palm = palm;
  }

  public final Hand getPalm() {
    return this.palm;
  }
}
