package app.event;

/**
 * Has no fields; tells the tomorrow page that a reward applies, so its ad holder is hidden.
 */
public final class ApplyRewardEvent {}
