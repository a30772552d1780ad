package app.event;

/**
 * Has no fields; posted when a gallery image is tapped.
 */
public final class GalleryImageTapEvent {}
