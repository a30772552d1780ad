package app.event;

/**
 * Has no fields; posted when the module download screen opens.
 */
public final class DownloadOpened {}
