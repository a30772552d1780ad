package app.event;

/**
 * Has no fields; asks the today page to hide its ad holder.
 */
public final class AdHideEvent {}
