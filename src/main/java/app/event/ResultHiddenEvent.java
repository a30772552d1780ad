package app.event;

/**
 * Has no fields; posted when the palm result panel slides out.
 */
public final class ResultHiddenEvent {}
