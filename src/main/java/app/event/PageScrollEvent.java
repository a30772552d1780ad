package app.event;

/**
 * Has no fields; posted when the gallery pager selects another page.
 */
public final class PageScrollEvent {}
