package app.event;

/**
 * Has no fields; posted when one unread message is read, so unread counts drop by one.
 */
public final class MessageReadEvent {}
