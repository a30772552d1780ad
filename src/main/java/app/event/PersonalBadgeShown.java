package app.event;

/**
 * Has no fields; forces the personal tab badge on.
 */
public final class PersonalBadgeShown {}
