/*
 * Collects animators and plays them together as one AnimatorSet. Callers add animators, optionally
 * set a duration and interpolator, then call start, which copies that setup onto the set and its
 * children and runs the callback when the set ends. reset and clear both discard the set and setup
 * so the queue can be filled again, and reset also cancels the collected animators.
 */
package app.analytics;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.view.animation.Interpolator;

import org.jetbrains.annotations.NotNull;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class AnimatorQueue {
    public AnimatorSet animatorSet = new AnimatorSet();
    /**
     * LinkedHashSet keeps insertion order and ignores an animator that is added twice.
     */
    public final Set<Animator> animators = new LinkedHashSet<>();
    public long duration;
    public Interpolator interpolator;

    public final void addAnimator(@NotNull Animator animator) {
        Intrinsics.checkParameterIsNotNull(animator, "animator");
        animators.add(animator);
    }

    public final void addAllAnimators(@NotNull Set<? extends Animator> animators) {
        Intrinsics.checkParameterIsNotNull(animators, "animators");
        Iterator iterator = animators.iterator();
        while (iterator.hasNext()) {
            Animator animator = (Animator) iterator.next();
            addAnimator(animator);
        }
    }

    public final void addAnimators(@NotNull Animator... animators) {
        Intrinsics.checkParameterIsNotNull(animators, "animators");
        for (Animator animator : animators) {
            addAnimator(animator);
        }
    }

    public final void reset() {
        // A fresh set means listeners attached by an earlier start are not carried into the next
        // run.
        this.animatorSet = new AnimatorSet();
        Iterator iterator = animators.iterator();
        while (iterator.hasNext()) {
            Animator animator = (Animator) iterator.next();
            animator.cancel();
        }

        animators.clear();
        duration = 0;
        interpolator = null;
    }

    /**
     * Unlike reset, this does not cancel the collected animators; it only drops the references to
     * them.
     */
    public final void clear() {
        animatorSet = new AnimatorSet();
        animators.clear();
        duration = 0;
        interpolator = null;
    }

    public final long getDuration() {
        return this.duration;
    }

    public final void setDuration(long value) {
        duration = value;
    }

    public final void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public final void start(@NotNull Function0<Unit> callback) {
        Intrinsics.checkParameterIsNotNull(callback, "callback");
        animatorSet.playTogether(animators);
        // A duration of 0 or less leaves the set's default, so each child keeps its own duration;
        // a positive value overrides all children.
        if (duration > 0) {
            animatorSet.setDuration(duration);
        }

        // The interpolator goes on each child rather than on the set, and only when one was set;
        // null leaves the children's interpolators untouched.
        if (interpolator != null) {
            Iterator iterator = animators.iterator();

            while (iterator.hasNext()) {
                Animator animator = (Animator) iterator.next();
                animator.setInterpolator(interpolator);
            }
        }

        animatorSet.addListener(new AnimationEndListener(callback));
        animatorSet.start();
    }

    // starts with a no-op callback when bit 0 of mask is set
    public static void startDefault(AnimatorQueue queue, Function0 callback, int mask, Object marker) {
        // For example, mask 3 gives 3 & 1 = 1 and the caller's callback is replaced; mask 2 gives
        // 0 and the callback is kept.
        if ((mask & 1) != 0) {
            callback = NoOpCallback.INSTANCE;
        }

        queue.start(callback);
    }
}
