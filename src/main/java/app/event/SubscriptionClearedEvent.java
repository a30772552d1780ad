package app.event;

/**
 * Has no fields; posted after the saved subscription purchase is cleared.
 */
public final class SubscriptionClearedEvent {}
