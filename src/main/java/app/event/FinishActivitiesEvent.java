package app.event;

/**
 * Has no fields; every registered activity finishes when it arrives.
 */
public final class FinishActivitiesEvent {}
