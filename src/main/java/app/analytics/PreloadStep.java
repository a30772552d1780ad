/*
 * Fetches every image of one module in list order, reporting weighted progress and then success or
 * failure through the main handler. run reads the current module and its image list once.
 * DownloadNext.step then handles index 0 and calls itself for the next index after each image that
 * is already cached or downloads successfully. A failed download ends the chain with failure; a
 * cancelled preloader ends it with no callback at all. After the last image, success is posted,
 * the module's flag is stored and a ModuleImagesReadyEvent goes to the default EventBus.
 */
package app.analytics;

import app.event.ModuleImagesReadyEvent;
import app.model.FortuneType;

import com.mivelor.zodiac.ZodiacApp;

import kotlin.collections.MapsKt;

public final class PreloadStep implements Runnable {
    /**
     * Callbacks from preloadAll. Each one is only run through the main handler, never directly on
     * this worker thread.
     */
    public final kotlin.jvm.functions.Function0 success;
    public final kotlin.jvm.functions.Function1 progress;
    public final kotlin.jvm.functions.Function0 failure;

    @Override
    public final void run() {
        // The whole run works from this module and list as read here.
        final FortuneType loadedModule = ModuleImages.ModulePreloader.INSTANCE.getCurrentModule();
        String[] images = ModuleImages.ModulePreloader.access$getModuleImages(ModuleImages.ModulePreloader.INSTANCE);
        // Two-argument function over the list and an index. step calls itself, so the call depth
        // grows by one per image.
        final class DownloadNext extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function2<String[], Integer, kotlin.Unit> {
            @Override
            public kotlin.Unit invoke(String[] images, Integer index) {
                step(images, index.intValue());
                return kotlin.Unit.INSTANCE;
            }

            // Handles one image, then continues with the next until all are done or one fails
            public final void step(String[] images, int index) {
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(images, "images");
                // Reached after the last image, or immediately for an empty list.
                if (index >= images.length) {
                    final class NotifySuccess extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function0<kotlin.Unit> {
                        public final void notifySuccess() {
                            PreloadStep.this.success.invoke();
                        }

                        @Override
                        public kotlin.Unit invoke() {
                            notifySuccess();
                            return kotlin.Unit.INSTANCE;
                        }

                        public NotifySuccess() {
                            super(0);
                        }
                    }
                    ZodiacApp.Companion.getMainHandler().post(new NotifySuccess()::invoke);
                    // The flag is stored for the module whose list was loaded, even if the current
                    // module has changed since.
                    FortuneType module = loadedModule;
                    switch (module) {
                        case TAROT:
                            ModuleImages.ImageStatus.INSTANCE.setTarotDownloaded(true);
                            break;
                        case COMPATIBLE:
                            ModuleImages.ImageStatus.INSTANCE.setCompatibleDownloaded(true);
                            break;
                        case MAGIC8:
                            ModuleImages.ImageStatus.INSTANCE.setBallDownloaded(true);
                            break;
                        case COOKIE:
                            ModuleImages.ImageStatus.INSTANCE.setCookieDownloaded(true);
                            break;
                        case WISHING:
                            ModuleImages.ImageStatus.INSTANCE.setWishingDownloaded(true);
                            break;
                        case ARTICLE:
                            // ARTICLE returns without posting the ready event. PALM falls to
                            // default, which sets no flag but still posts the event.
                            return;
                        default:
                            break;
                    }
                    org.greenrobot.eventbus.EventBus.getDefault().post(new ModuleImagesReadyEvent());
                    return;
                }
                // This check comes after the end test, so a cancel cannot stop the success path
                // once the index is past the end. A cancelled run posts neither success nor
                // failure.
                if (ModuleImages.ModulePreloader.access$getCancelled$p(ModuleImages.ModulePreloader.INSTANCE)) {
                    return;
                }
                String filename = images[index];
                // Boxed floats so that the progress callbacks posted below can read the computed
                // values.
                kotlin.jvm.internal.Ref.FloatRef totalSize = new kotlin.jvm.internal.Ref.FloatRef();
                totalSize.element = 0.0F;
                kotlin.jvm.internal.Ref.FloatRef loadedSize = new kotlin.jvm.internal.Ref.FloatRef();
                loadedSize.element = 0.0F;
                int length = images.length;
                for (int position = 0; position < length; position++) {
                    // Weights come from ModulePreloader.fileSizes, and getValue throws if a listed
                    // image has no size. Example with sizes 100 and 300: index 0 gives 100/400 =
                    // 0.25, and index 1 gives 400/400 = 1.0.
                    int size = ((Number) MapsKt.getValue(ModuleImages.ModulePreloader.access$getFileSizes$p(ModuleImages.ModulePreloader.INSTANCE), images[position])).intValue();
                    float weight = size;
                    totalSize.element = totalSize.element + weight;
                    // Includes the current image, since progress is reported only after it is
                    // cached or downloaded.
                    if (position <= index) {
                        loadedSize.element += weight;
                    }
                }
                // Already valid in the cache, so progress is reported and the step moves on with
                // no download.
                if (ModuleImages.INSTANCE.isCachedValid(filename)) {
                    final class ReportCachedProgress extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function0<kotlin.Unit> {
                        public final void reportProgress() {
                            PreloadStep.this.progress.invoke(loadedSize.element / totalSize.element);
                        }

                        @Override
                        public kotlin.Unit invoke() {
                            reportProgress();
                            return kotlin.Unit.INSTANCE;
                        }

                        public ReportCachedProgress() {
                            super(0);
                        }
                    }
                    ZodiacApp.Companion.getMainHandler().post(new ReportCachedProgress()::invoke);
                    step(images, index + 1);
                } else if (ModuleImages.downloadFile$default(ModuleImages.INSTANCE, filename, 0, 2, null)) {
                    final class ReportDownloadedProgress extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function0<kotlin.Unit> {
                        public final void reportProgress() {
                            PreloadStep.this.progress.invoke(loadedSize.element / totalSize.element);
                        }

                        @Override
                        public kotlin.Unit invoke() {
                            reportProgress();
                            return kotlin.Unit.INSTANCE;
                        }

                        public ReportDownloadedProgress() {
                            super(0);
                        }
                    }
                    ZodiacApp.Companion.getMainHandler().post(new ReportDownloadedProgress()::invoke);
                    step(images, index + 1);
                } else {
                    final class NotifyFailure extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function0<kotlin.Unit> {
                        public final void notifyFailure() {
                            PreloadStep.this.failure.invoke();
                        }

                        @Override
                        public kotlin.Unit invoke() {
                            notifyFailure();
                            return kotlin.Unit.INSTANCE;
                        }

                        public NotifyFailure() {
                            super(0);
                        }
                    }
                    // A failed image ends the run: later images are not tried, no flag is set and
                    // no ready event is posted.
                    ZodiacApp.Companion.getMainHandler().post(new NotifyFailure()::invoke);
                }
            }

            public DownloadNext() {
                super(2);
            }
        }
        // Starts the chain synchronously on this worker thread.
        new DownloadNext().step(images, 0);
    }

    public PreloadStep(kotlin.jvm.functions.Function0 success, kotlin.jvm.functions.Function1 progress, kotlin.jvm.functions.Function0 failure) {
        this.success = success;
        this.progress = progress;
        this.failure = failure;
    }
}
