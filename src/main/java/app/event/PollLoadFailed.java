package app.event;

/**
 * Has no fields; posted when the poll list request fails.
 */
public final class PollLoadFailed {}
