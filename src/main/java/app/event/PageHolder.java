/*
 * Wraps a HoroscopePeriod in a final field named page, which is set once in the constructor.
 */
package app.event;

import app.model.HoroscopePeriod;

public final class PageHolder {
  public final HoroscopePeriod page;

  public PageHolder(HoroscopePeriod page) {
    super();
    this.page = page;
  }

  public final HoroscopePeriod getPage() {
    return this.page;
  }
}
