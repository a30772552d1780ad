package app.event;

/**
 * Has no fields; posted when the gallery tooltip should fade out.
 */
public final class GalleryTipsHideEvent {}
