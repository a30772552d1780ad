package app.event;

/**
 * Has no fields; posted when comment editing ends, so the gallery mask fades out.
 */
public final class GalleryMaskHideEvent {}
