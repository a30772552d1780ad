package app.event;

/**
 * Has no fields; asks the today page to scroll to its bottom.
 */
public final class ScrollToBottomEvent {}
