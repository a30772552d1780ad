package app.event;

/**
 * Has no fields; posted after a subscription purchase is saved.
 */
public final class SubscriptionSavedEvent {}
