/*
 * Static helpers for Android views, fragments, strings and files, each taking its receiver as the
 * first parameter. The animation helpers make a view visible, set its starting alpha or scale,
 * then drive the view's ViewPropertyAnimator and call a completion callback from its end action.
 * The $default variants fill omitted arguments from a bit mask before delegating to the full
 * method. The fragment helpers send work to the UI thread through the activity, or through the
 * application's main handler when the fragment is detached. File-copy and image-load failures are
 * logged through AnalyticsLogger and not rethrown.
 */
package app.palm;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.analytics.AnalyticsLogger;
import app.analytics.AppHelper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.mivelor.zodiac.R;
import com.mivelor.zodiac.ZodiacApp;

import kotlin.Unit;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;

public final class ViewExtensionsKt {
    /**
     * Removes every child of the group and adds a single center-cropped ImageView. The group's
     * width and height are copied only when positive, that is once the group has been laid out;
     * before that the ImageView keeps whatever layout params addView gave it, so call this after
     * layout if the image must match the group's pixel size.
     */
    public static final ImageView replaceWithImageView(ViewGroup viewGroup) {
        Intrinsics.checkNotNullParameter(viewGroup, "$this$appendImageView");
        ImageView imageView = new ImageView(viewGroup.getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        viewGroup.removeAllViews();
        viewGroup.addView(imageView);
        // Not null here, because addView has just attached the view with params supplied by the
        // parent.
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        if (viewGroup.getWidth() > 0) {
            layoutParams.width = viewGroup.getWidth();
        }
        if (viewGroup.getHeight() > 0) {
            layoutParams.height = viewGroup.getHeight();
        }
        imageView.setLayoutParams(layoutParams);
        return imageView;
    }

    /**
     * Draws the view's current content into a new ARGB_8888 bitmap of its laid-out size. The view
     * must already be laid out: with a width or height of 0, Bitmap.createBitmap throws
     * IllegalArgumentException. For example, a 100x50 view gives 100*50*4 = 20,000 bytes of pixel
     * data.
     */
    public static final Bitmap toBitmap(View view) {
        Intrinsics.checkNotNullParameter(view, "$this$convertToBitmap");
        Bitmap createBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(createBitmap));
        Intrinsics.checkNotNullExpressionValue(createBitmap, "bitmap");
        return createBitmap;
    }

    /**
     * Copies the bytes of source into target, creating target first if it is absent, and does
     * nothing when source does not exist. Any exception from createNewFile, opening the streams or
     * the copy is logged and not rethrown, so a caller that needs to know the result must check
     * target itself.
     */
    public static final void copyFile(File source, File target) {
        Intrinsics.checkNotNullParameter(source, "$this$copyTo");
        Intrinsics.checkNotNullParameter(target, "file");
        if (source.exists()) {
            try {
                if (!target.exists()) {
                    target.createNewFile();
                }
                FileInputStream fileInputStream = new FileInputStream(source);
                try {
                    // Opening the output stream truncates target, so an existing file is
                    // overwritten rather than appended to.
                    FileOutputStream fileOutputStream = new FileOutputStream(target);
                    try {
                        // 8192 is the buffer size in bytes, so the data is streamed through in
                        // chunks of that size.
                        ByteStreamsKt.copyTo(fileInputStream, fileOutputStream, 8192);
                    } catch (Throwable th) {
                        // On failure, the output stream is closed with the throwable attached, and
                        // the error is rethrown so the outer handler also closes the input stream
                        // before the logging catch is reached.
                        CloseableKt.closeFinally(fileOutputStream, th);
                        throw th;
                    }
                    CloseableKt.closeFinally(fileOutputStream, null);
                } catch (Throwable th) {
                    CloseableKt.closeFinally(fileInputStream, th);
                    throw th;
                }
                CloseableKt.closeFinally(fileInputStream, null);
            } catch (Exception e) {
                AnalyticsLogger.INSTANCE.logThrowable(e);
            }
        }
    }

    /**
     * Makes the view fully transparent and visible, then animates alpha up to the given target
     * over duration milliseconds and calls complete at the end. Setting alpha to 0 before show
     * keeps the view from flashing at its old opacity. The target need not be 1: with 0.5f the
     * view ends half transparent.
     */
    public static final void fadeIn(View view, float alpha, long duration, Function0<Unit> complete) {
        Intrinsics.checkNotNullParameter(view, "$this$fadeIn");
        Intrinsics.checkNotNullParameter(complete, "complete");
        view.setAlpha(0.0f);
        show(view);
        ViewPropertyAnimator animate = view.animate();
        animate.alpha(alpha);
        Intrinsics.checkNotNullExpressionValue(animate, "this");
        animate.setDuration(duration);
        // The end action runs on the UI thread when the animation ends normally; it is not run if
        // the animation is cancelled, so complete can be skipped.
        animate.withEndAction(new Runnable() {
            @Override
            public final void run() {
                complete.invoke();
            }
        });
        animate.start();
    }

    /**
     * Animates from the view's current alpha down to 0 over duration milliseconds, then calls
     * complete. Visibility is left unchanged, so the view keeps its layout space and can still
     * receive touches; a caller that wants it gone can call hide from complete.
     */
    public static final void fadeOut(View view, long duration, Function0<Unit> complete) {
        Intrinsics.checkNotNullParameter(view, "$this$fadeOut");
        Intrinsics.checkNotNullParameter(complete, "complete");
        ViewPropertyAnimator animate = view.animate();
        animate.alpha(0.0f);
        Intrinsics.checkNotNullExpressionValue(animate, "this");
        animate.setDuration(duration);
        animate.withEndAction(new Runnable() {
            @Override
            public final void run() {
                complete.invoke();
            }
        });
        animate.start();
    }

    public static final void hide(View view) {
        Intrinsics.checkNotNullParameter(view, "$this$hide");
        // GONE: the view also gives up its layout space.
        view.setVisibility(View.GONE);
    }

    public static final void makeInvisible(View view) {
        Intrinsics.checkNotNullParameter(view, "$this$invisible");
        // INVISIBLE: the view keeps its layout space.
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * Lower-cases with Locale.ROOT so the result does not depend on the device language: under a
     * Turkish default locale "TITLE" would become "tıtle" with a dotless i, while here it becomes
     * "title".
     */
    public static final String toLowerRoot(String str) {
        Intrinsics.checkNotNullParameter(str, "$this$lower");
        Locale locale = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(locale, "Locale.ROOT");
        String toLowerCase = str.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(toLowerCase, "(this as java.lang.String).toLowerCase(locale)");
        return toLowerCase;
    }

    /**
     * Grows the view from scale 0 to 1 around its pivot, which is the center by default, over
     * duration milliseconds, then calls complete. It is shrunk to 0 before show so it never
     * appears at full size first. OvershootInterpolator makes the scale go briefly past 1 before
     * it settles, giving a bounce.
     */
    public static final void popup(View view, long duration, Function0<Unit> complete) {
        Intrinsics.checkNotNullParameter(view, "$this$popup");
        Intrinsics.checkNotNullParameter(complete, "complete");
        view.setScaleX(0.0f);
        view.setScaleY(0.0f);
        show(view);
        ViewPropertyAnimator animate = view.animate();
        animate.scaleX(1.0f);
        animate.scaleY(1.0f);
        Intrinsics.checkNotNullExpressionValue(animate, "this");
        animate.setDuration(duration);
        animate.setInterpolator(new OvershootInterpolator());
        animate.withEndAction(new Runnable() {
            @Override
            public final void run() {
                complete.invoke();
            }
        });
        animate.start();
    }

    /**
     * Runs action on the UI thread. When the fragment is attached, Activity.runOnUiThread runs it
     * at once if the caller is already on the UI thread and posts it otherwise; when detached, it
     * is always posted to run later. The action therefore still runs without an activity, so it
     * must not assume one.
     */
    public static final void runOnUiThread(Fragment fragment, Function0<Unit> action) {
        Intrinsics.checkNotNullParameter(fragment, "$this$runOnUiThread");
        Intrinsics.checkNotNullParameter(action, "action");
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new InvokeRunnable(action));
        } else {
            // Without an attached activity, hand the action to the app-wide main-thread runner
            final class RunAction extends Lambda<Unit> implements Function0<Unit> {
                public final void runAction() {
                    action.invoke();
                }

                public RunAction() {
                    super(0);
                }

                @Override
                public Unit invoke() {
                    runAction();
                    return Unit.INSTANCE;
                }
            }
            ZodiacApp.Companion.getMainHandler().post(new RunAction()::invoke);
        }
    }

    /**
     * Loads the file into the view with Glide, skipping both the memory and disk caches so each
     * call decodes the file's current contents, and a file rewritten under the same path shows its
     * new image. The load is asynchronous: only exceptions thrown while starting it reach the
     * catch, which hides the view and logs the error; decode failures later on do not.
     */
    public static final void setImageFromFile(ImageView imageView, File file) {
        Intrinsics.checkNotNullParameter(imageView, "$this$setImageFromFile");
        Intrinsics.checkNotNullParameter(file, "file");
        try {
            Intrinsics.checkNotNullExpressionValue(Glide.with(imageView).load(file).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView), "Glide.with(this)\n       …)\n            .into(this)");
        } catch (Exception e) {
            hide(imageView);
            AnalyticsLogger.INSTANCE.logThrowable(e);
        }
    }

    /**
     * Calls callback once, on the next global layout pass of the view's tree, when sizes are
     * known. The listener unregisters itself before calling back, so later layout passes do not
     * trigger it again.
     */
    public static final void setRenderCallback(View view, Function0<Unit> callback) {
        Intrinsics.checkNotNullParameter(view, "$this$setRenderCallback");
        Intrinsics.checkNotNullParameter(callback, "callback");
        // Fetches the view's current tree observer each time it is asked for
        final class ObserverProvider extends Lambda<ViewTreeObserver> implements Function0<ViewTreeObserver> {
            @Override
            public final ViewTreeObserver invoke() {
                return view.getViewTreeObserver();
            }

            public ObserverProvider() {
                super(0);
            }
        }
        ObserverProvider observerProvider = new ObserverProvider();
        observerProvider.invoke().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The observer is fetched again rather than reused because one obtained earlier
                // can stop being alive, and removing a listener from a dead observer throws
                // IllegalStateException.
                observerProvider.invoke().removeOnGlobalLayoutListener(this);
                callback.invoke();
            }
        });
    }

    public static final void show(View view) {
        Intrinsics.checkNotNullParameter(view, "$this$show");
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Sizing is done by AppHelper.setSize; setSize$default passes 0 for an omitted width or
     * height.
     */
    public static final void setSize(View view, int width, int height) {
        Intrinsics.checkNotNullParameter(view, "$this$size");
        AppHelper.instance.setSize(view, width, height);
    }

    /**
     * Unpacks an android.util.Size into its width and height for the same AppHelper call.
     */
    public static final void setSize(View view, Size size) {
        Intrinsics.checkNotNullParameter(view, "$this$size");
        Intrinsics.checkNotNullParameter(size, "size");
        AppHelper.instance.setSize(view, size.getWidth(), size.getHeight());
    }

    /**
     * Fills omitted arguments from the bit mask: bit 1 sets alpha to 1.0f, bit 2 sets duration to
     * 360 ms, and bit 4 sets complete to the no-op. For example, mask 6 with alpha 0.5f keeps 0.5f
     * but uses 360 ms and the no-op callback. The marker parameter is never read.
     */
    public static void fadeIn$default(View view, float alpha, long duration, Function0 complete, int mask, Object marker) {
        if ((mask & 1) != 0) {
            alpha = 1.0f;
        }
        if ((mask & 2) != 0) {
            duration = 360;
        }
        if ((mask & 4) != 0) {
            complete = FadeInDefaultAction.INSTANCE;
        }
        fadeIn(view, alpha, duration, complete);
    }

    /**
     * Bit 1 selects the 360 ms default duration and bit 2 the no-op completion, so mask 3 fades
     * out over 360 ms with no callback.
     */
    public static void fadeOut$default(View view, long duration, Function0 complete, int mask, Object marker) {
        if ((mask & 1) != 0) {
            duration = 360;
        }
        if ((mask & 2) != 0) {
            complete = FadeOutDefaultAction.INSTANCE;
        }
        fadeOut(view, duration, complete);
    }

    /**
     * Bit 1 selects the 360 ms default duration and bit 2 the no-op completion, so mask 1 keeps
     * the caller's callback and pops up over 360 ms.
     */
    public static void popup$default(View view, long duration, Function0 complete, int mask, Object marker) {
        if ((mask & 1) != 0) {
            duration = 360;
        }
        if ((mask & 2) != 0) {
            complete = PopupDefaultAction.INSTANCE;
        }
        popup(view, duration, complete);
    }

    /**
     * Bit 1 replaces width with 0 and bit 2 replaces height with 0, so mask 2 with width 200 calls
     * setSize(view, 200, 0).
     */
    public static void setSize$default(View view, int width, int height, int mask, Object marker) {
        if ((mask & 1) != 0) {
            width = 0;
        }
        if ((mask & 2) != 0) {
            height = 0;
        }
        setSize(view, width, height);
    }

    /**
     * Makes the view visible first so the slide-in-up resource animation can be seen, then starts
     * it as a view animation; no completion callback is offered.
     */
    public static final void slideIn(View view) {
        Intrinsics.checkNotNullParameter(view, "$this$slideIn");
        show(view);
        view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.view_slide_in_up));
    }

    /**
     * Shows a short toast with message.toString() by running the work through runOnUiThread, so it
     * can be called from any thread. A null message is shown as the text "null".
     */
    public static final void toast(Fragment fragment, Object message) {
        Intrinsics.checkNotNullParameter(fragment, "$this$toast");
        final class ShowToast extends Lambda<Unit> implements Function0<Unit> {
            public final void showToast() {
                // The context is read when the action runs, not when toast is called; if the
                // fragment has detached by then, nothing is shown.
                Context context = fragment.getContext();
                if (context == null) {
                    return;
                }
                String text;
                // The fallback also covers a toString() that returns null.
                if (message == null || (text = message.toString()) == null) {
                    text = "null";
                }
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }

            public ShowToast() {
                super(0);
            }

            @Override
            public Unit invoke() {
                showToast();
                return Unit.INSTANCE;
            }
        }
        runOnUiThread(fragment, new ShowToast());
    }
}
