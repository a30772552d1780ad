package app.event;

/**
 * Has no fields; asks for the horoscope to be loaded again.
 */
public final class HoroscopeRefreshEvent {}
