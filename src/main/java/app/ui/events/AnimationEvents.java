package app.ui.events;

import android.view.animation.Animation;

/**
 * Base Android animation callbacks
 *
 *
 */
// AnimationListener에서 상속받은 인터페이스
public interface AnimationEvents extends Animation.AnimationListener {

    @Override default void onAnimationStart(Animation animation) {}

    @Override default void onAnimationEnd(Animation animation) {}

    @Override default void onAnimationRepeat(Animation animation) {}

    /**
     * Empty bodies; an implementer passes itself as $this and delegates here for any event it
     * ignores.
     */
    final class AnimationEventDefaults {
        public static void onAnimationStart(AnimationEvents $this, Animation animation) {
        }
        // 어떤 동작이 끝났을 때, 원하는 동작을 삽입할 수 있도록 하기 위한 인터페이스

        public static void onAnimationEnd(AnimationEvents $this, Animation animation) {
        }
    }


}
