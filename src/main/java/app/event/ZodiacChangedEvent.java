package app.event;

/**
 * Has no fields; posted after the user picks another zodiac sign.
 */
public final class ZodiacChangedEvent {}
