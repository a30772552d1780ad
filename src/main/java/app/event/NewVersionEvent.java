package app.event;

/**
 * Has no fields; posted when a newer app version is available.
 */
public final class NewVersionEvent {}
