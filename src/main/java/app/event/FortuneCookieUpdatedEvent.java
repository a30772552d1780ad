package app.event;

/**
 * Has no fields; posted after an opened fortune cookie has been saved.
 */
public final class FortuneCookieUpdatedEvent {}
