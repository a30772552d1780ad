/*
 * Wraps a single horoscope object, which is assigned once in the constructor and read through
 * getHoroscope.
 */
package app.event;

import com.mivelor.zodiac.model.horoscope.Horoscope;

public final class HoroscopeHolder {
  public final Horoscope horoscope;

  public HoroscopeHolder(Horoscope horoscope) {
    super();
    this.horoscope = horoscope;
  }

  public final Horoscope getHoroscope() {
    return this.horoscope;
  }
}
