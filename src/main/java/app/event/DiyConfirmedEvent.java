package app.event;

/**
 * Has no fields; posted when the hand-drawn palm lines are confirmed and scanning starts again.
 */
public final class DiyConfirmedEvent {}
