/*
 * Shows a follow-up notice on an activity after a delay. scheduleNotice picks the largest key in
 * noticeMap and queues a FeatureNoticeTask on AppHelper.runDelayed for 1200 ms. When the task
 * runs, it first checks that the activity still has window focus and is neither finishing nor
 * destroyed. It then maps the key to a NoticeType, and only FEATURE_MOVED leads to a call to the
 * shared instance's dismissNotice. The map, the singleton and the delayed task are the only state
 * the steps share.
 */
package app.analytics;

import android.annotation.SuppressLint;
import android.app.Activity;

import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.util.Map;

@SuppressLint("InflateParams")
public final class FeatureNotice {
    /**
     * Shared singleton; the delayed task calls dismissNotice through it instead of holding a
     * reference to the scheduler.
     */
    public static final FeatureNotice instance = new FeatureNotice();

    public enum NoticeType {
        NONE,
        FEATURE_MOVED,
    }

    /**
     * Integer keys to notice types; scheduleNotice uses the largest key, so with keys 0 and 1 the
     * task looks up 1 and gets FEATURE_MOVED.
     */
    public static final Map<Integer, NoticeType> noticeMap =
            MapsKt.mapOf(
                    kotlin.TuplesKt.to(0, NoticeType.NONE),
                    kotlin.TuplesKt.to(1, NoticeType.FEATURE_MOVED)
            );

    /**
     * Implements Function0 so it can be handed to AppHelper.runDelayed; it keeps the activity and
     * the chosen key until the delay ends.
     */
    private static final class FeatureNoticeTask implements Function0<Unit> {
        private final Activity activity;

        private final Integer integer;

        FeatureNoticeTask(Activity activity, Integer integer) {
            super();
            this.activity = activity;
            this.integer = integer;
        }

        final void showIfVisible() {
            // The 1200 ms delay means the activity may have lost focus or started closing, so
            // nothing is done in those cases.
            if (!activity.hasWindowFocus() || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            // A key that is not in the map gives null here, and no notice type is acted on.
            NoticeType noticeType = noticeMap.get(integer);
            if (noticeType != null) {
                // Only FEATURE_MOVED has a branch; NONE matches no case and does nothing.
                switch (noticeType) {
                    case FEATURE_MOVED:
                        FeatureNotice.instance.dismissNotice();
                }
            }
        }

        @Override
        public Unit invoke() {
            showIfVisible();
            return Unit.INSTANCE;
        }
    }

    public final void scheduleNotice(Activity activity) {
        // maxOrNull gives null if the key set is empty; with keys 0 and 1 it gives 1.
        Integer integer = CollectionsKt.maxOrNull(noticeMap.keySet());
        AppHelper.instance.runDelayed(1200L, new FeatureNoticeTask(activity, integer));
    }

    public final void dismissNotice() {
    }
}
