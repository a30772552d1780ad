package app.event;

/**
 * Has no fields; posted when comment editing starts, so the gallery mask fades in.
 */
public final class GalleryMaskShowEvent {}
