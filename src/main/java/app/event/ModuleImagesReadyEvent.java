package app.event;

/**
 * Has no fields; posted when the images of a module have been downloaded.
 */
public final class ModuleImagesReadyEvent {}
