package app.ui.events;

import android.animation.Animator;

/**
 * Android animator callbacks.
 *
 *
 */
// AnimatorListener 에서 상속받은 AnimatorEvents 인터페이스
public interface AnimatorEvents extends Animator.AnimatorListener {
    // ================ 어떤 동작이 끝났을 때, 예외 상황 등에서 동작을 작성하기 위한 인터페이스이기 때문에
    // ================ 빈 함수를 상속한 객체에서 구현한다.

    @Override default void onAnimationStart(Animator animation) {}

    @Override default void onAnimationEnd(Animator animation) {}

    @Override default void onAnimationCancel(Animator animation) {}

    @Override default void onAnimationRepeat(Animator animation) {}

    final class AnimatorEventDefaults {
        /**
         * Empty static bodies; an implementer passes itself as $this and delegates to these for
         * any animator event it does not handle.
         */
        public static void onAnimatorStart(AnimatorEvents $this, Animator animation) {
        }

        public static void onAnimatorEnd(AnimatorEvents $this, Animator animation) {
        }

        public static void onAnimatorCancel(AnimatorEvents $this, Animator animation) {
        }

        public static void onAnimatorRepeat(AnimatorEvents $this, Animator animation) {
        }
    }
}
