/*
 * Runnable that caches one module image in the background, ignoring whether it succeeded.
 */
package app.analytics;

public final class PrefetchTask implements Runnable {
    public final String filename;

    @Override
    public final void run() {
        ModuleImages.downloadFile$default(ModuleImages.INSTANCE, filename, 0, 2, null);
    }

    public PrefetchTask(String filename) {
        this.filename = filename;
    }
}
