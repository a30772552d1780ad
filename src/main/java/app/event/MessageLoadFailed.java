package app.event;

/**
 * Has no fields; posted when the message list fails to load.
 */
public final class MessageLoadFailed {}
