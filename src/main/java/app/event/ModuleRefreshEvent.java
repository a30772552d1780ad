package app.event;

/**
 * Has no fields; asks the today page to refresh its module images.
 */
public final class ModuleRefreshEvent {}
