package app.analytics;

import app.event.ModuleImagesReadyEvent;
import app.model.FortuneType;

import com.mivelor.zodiac.ZodiacApp;

import i.p.c0;

/**
 * Worker started by preloadAll. It walks the current module's images in order, caching each one,
 * and posts progress, success or failure to the main thread.
 */
public final class PreloadStep implements Runnable {
    public final i.u.c.a_2 success;
    public final i.u.c.l_2 progress;
    public final i.u.c.a_2 failure;

    @Override
    public final void run() {
        // The file list is fixed here; a later change of currentModule does not alter it.
        String[] images = ModuleImages.ModulePreloader.access$getModuleImages(ModuleImages.ModulePreloader.INSTANCE);
        final class DownloadNext extends i.u.d.j_2 implements i.u.c.p<String[], Integer, i.n> {
            @Override
            public Object e(Object images, Object index) {
                step((String[]) images, ((Number) index).intValue());
                return i.n.a;
            }

            // Handles one image, then continues with the next until all are done or one fails
            public final void step(String[] images, int index) {
                i.u.d.i_2.f(images, "images");
                // Success is posted before the status flag is stored and before the ready event is
                // sent.
                if (index >= images.length) {
                    final class NotifySuccess extends i.u.d.j_2 implements i.u.c.a_2<i.n> {
                        public final void notifySuccess() {
                            PreloadStep.this.success.invoke();
                        }

                        @Override
                        public Object invoke() {
                            notifySuccess();
                            return i.n.a;
                        }

                        public NotifySuccess() {
                            super(0);
                        }
                    }
                    ZodiacApp.Companion.getMainThread().post(new NotifySuccess());
                    // The flag is stored for whatever module is current now, which may differ from
                    // the module whose list was loaded.
                    FortuneType module = ModuleImages.ModulePreloader.INSTANCE.getCurrentModule();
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
                        // ARTICLE ends here without the ready event. PALM has no flag but still
                        // sends the event.
                        case ARTICLE:
                            return;
                        default:
                            break;
                    }
                    m.a.a.c_2.c().k(new ModuleImagesReadyEvent());
                    return;
                }
                // Checked only after the end test, so a cancel after the last image still counts
                // as success.
                if (ModuleImages.ModulePreloader.access$getCancelled$p(ModuleImages.ModulePreloader.INSTANCE)) {
                    return;
                }
                String filename = images[index];
                // Progress counts the current file as done. Sizes 100, 300 and 600 at index 1 give
                // 400 / 1000 = 0.4.
                i.u.d.p totalSize = new i.u.d.p();
                totalSize.e = 0.0F;
                i.u.d.p loadedSize = new i.u.d.p();
                loadedSize.e = 0.0F;
                int length = images.length;
                for (int position = 0; position < length; position++) {
                    int size = ((Number) c0.f(ModuleImages.ModulePreloader.access$getFileSizes$p(ModuleImages.ModulePreloader.INSTANCE), images[position])).intValue();
                    float weight = size;
                    totalSize.e = totalSize.e + weight;
                    if (position <= index) {
                        loadedSize.e += weight;
                    }
                }
                // Files that are already valid skip the network but still report progress.
                if (ModuleImages.INSTANCE.isCachedValid(filename)) {
                    final class ReportCachedProgress extends i.u.d.j_2 implements i.u.c.a_2<i.n> {
                        public final void reportProgress() {
                            PreloadStep.this.progress.c(loadedSize.e / totalSize.e);
                        }

                        @Override
                        public Object invoke() {
                            reportProgress();
                            return i.n.a;
                        }

                        public ReportCachedProgress() {
                            super(0);
                        }
                    }
                    ZodiacApp.Companion.getMainThread().post(new ReportCachedProgress());
                    step(images, index + 1);
                } else if (ModuleImages.downloadFile$default(ModuleImages.INSTANCE, filename, 0, 2, null)) {
                    final class ReportDownloadedProgress extends i.u.d.j_2 implements i.u.c.a_2<i.n> {
                        public final void reportProgress() {
                            PreloadStep.this.progress.c(loadedSize.e / totalSize.e);
                        }

                        @Override
                        public Object invoke() {
                            reportProgress();
                            return i.n.a;
                        }

                        public ReportDownloadedProgress() {
                            super(0);
                        }
                    }
                    ZodiacApp.Companion.getMainThread().post(new ReportDownloadedProgress());
                    step(images, index + 1);
                } else {
                    final class NotifyFailure extends i.u.d.j_2 implements i.u.c.a_2<i.n> {
                        public final void notifyFailure() {
                            PreloadStep.this.failure.invoke();
                        }

                        @Override
                        public Object invoke() {
                            notifyFailure();
                            return i.n.a;
                        }

                        public NotifyFailure() {
                            super(0);
                        }
                    }
                    ZodiacApp.Companion.getMainThread().post(new NotifyFailure());
                }
            }

            public DownloadNext() {
                super(2);
            }
        }
        new DownloadNext().step(images, 0);
    }

    public PreloadStep(i.u.c.a_2 success, i.u.c.l_2 progress, i.u.c.a_2 failure) {
        this.success = success;
        this.progress = progress;
        this.failure = failure;
    }
}
