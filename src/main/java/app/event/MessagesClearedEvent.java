package app.event;

/**
 * Has no fields; posted once all messages are marked read, so unread counts drop to zero.
 */
public final class MessagesClearedEvent {}
