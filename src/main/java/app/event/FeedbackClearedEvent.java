package app.event;

/**
 * Has no fields; posted once all feedback is marked read, so unread counts drop to zero.
 */
public final class FeedbackClearedEvent {}
