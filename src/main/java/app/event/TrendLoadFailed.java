package app.event;

/**
 * Has no fields; posted when the trend list request fails.
 */
public final class TrendLoadFailed {}
