package app.event;

/**
 * Has no fields; posted when the horoscope request fails or returns nothing usable.
 */
public final class HoroscopeLoadFailed {}
