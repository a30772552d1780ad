package app.event;

/**
 * Has no fields; posted when the palm result panel slides in.
 */
public final class ResultShownEvent {}
