/*
 * Background task that caches one module image, with up to three attempts, ignoring the result.
 */
package app.analytics;

public final class PrefetchRetryTask implements Runnable {
    public final String filename;

    @Override
    public final void run() {
        ModuleImages.downloadFile$default(ModuleImages.INSTANCE, filename, 0, 2, null);
    }

    public PrefetchRetryTask(String filename) {
        this.filename = filename;
    }
}
