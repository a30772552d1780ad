package app.event;

/**
 * Has no fields and is never posted; it gives BaseFragment a subscriber method.
 */
public final class PlaceholderEvent {}
