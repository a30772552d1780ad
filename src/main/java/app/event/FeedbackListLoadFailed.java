package app.event;

/**
 * Has no fields; posted when the feedback list request fails.
 */
public final class FeedbackListLoadFailed {}
