/*
 * Adapts a no-argument Kotlin callback to Android animator events: only the end event runs the
 * callback, while cancel, repeat and start go to the AnimatorEvents default handlers.
 */
package app.analytics;

import android.animation.Animator;

import org.jetbrains.annotations.NotNull;

import app.ui.events.AnimatorEvents;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class AnimationEndListener implements AnimatorEvents {
    public final Function0<Unit> callback;

    @Override
    public void onAnimationCancel(@NotNull Animator animation) {
        Intrinsics.checkParameterIsNotNull(animation, "animation");
        AnimatorEvents.AnimatorEventDefaults.onAnimatorCancel(this, animation);
    }

    /**
     * Android also reports end after a cancel, so the callback runs whether the animation finishes
     * or is cancelled; AnimatorQueue.start attaches this listener to its set for completion.
     */
    @Override
    public void onAnimationEnd(@NotNull Animator animation) {
        Intrinsics.checkParameterIsNotNull(animation, "animation");
        callback.invoke();
    }

    @Override
    public void onAnimationRepeat(@NotNull Animator animation) {
        Intrinsics.checkParameterIsNotNull(animation, "animation");
        AnimatorEvents.AnimatorEventDefaults.onAnimatorRepeat(this, animation);
    }

    @Override
    public void onAnimationStart(@NotNull Animator animation) {
        Intrinsics.checkParameterIsNotNull(animation, "animation");
        AnimatorEvents.AnimatorEventDefaults.onAnimatorStart(this, animation);
    }

    public AnimationEndListener(Function0<Unit> callback) {
        this.callback = callback;
    }
}
