package app.event;

/**
 * Has no fields; posted after the today horoscope has been bound to its page.
 */
public final class HoroscopeShownEvent {}
