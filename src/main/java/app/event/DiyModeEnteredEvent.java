package app.event;

/**
 * Has no fields; posted when the palm scan switches to drawing the lines by hand.
 */
public final class DiyModeEnteredEvent {}
