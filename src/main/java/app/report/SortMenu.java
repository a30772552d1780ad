/*
 * Builds a two-entry menu for choosing how comments are sorted, by likes or by time, and binds it
 * to an anchor view. Choosing an entry saves the order in user preferences, logs an analytics
 * event and then runs the caller's callback. Each click on the anchor re-enables the entries from
 * the saved order before showing the menu.
 */
package app.report;

import android.content.Context;
import android.view.View;

import app.analytics.AnalyticsLogger;
import app.model.SortOrder;
import app.prefs.UserPrefs;

import com.mivelor.zodiac.R;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

public final class SortMenu {

    public SortMenu(final View anchor, final Function0<Unit> callback) {
        Context context = anchor.getContext();
        final String likeLabel = context.getString(R.string.label_sort_by_like);
        final String timeLabel = context.getString(R.string.label_sort_by_time);

        PopActionMenu menu = new PopActionMenu(context);
        // Mask 4 forces the entry enabled and ignores the false passed, while the icon is kept
        // because bit 2 is clear. attachTo also starts tracking where the anchor is touched.
        final PopActionMenu popActionMenu = PopActionMenu.addActionDefaults(menu.attachTo(anchor), likeLabel, R.drawable.ic_sort_like, false, () -> {
            UserPrefs.INSTANCE.setCommentSort(SortOrder.LIKES);
            AnalyticsLogger.INSTANCE.logEventMap("cta_comment", MapsKt.mapOf(TuplesKt.to("action", "sort_like")));
            callback.invoke();
            return Unit.INSTANCE;
        }, 4, null);
        final PopActionMenu popActionMenu2 = PopActionMenu.addActionDefaults(popActionMenu, timeLabel, R.drawable.ic_sort_time, false, () -> {
            UserPrefs.INSTANCE.setCommentSort(SortOrder.TIME);
            AnalyticsLogger.INSTANCE.logEventMap("cta_comment", MapsKt.mapOf(TuplesKt.to("action", "sort_time")));
            callback.invoke();
            return Unit.INSTANCE;
        }, 4, null);
        // The click fires after the touch listener has stored the release point, which the menu
        // then uses for its position.
        anchor.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The likes entry is enabled only when the saved order is TIME and the time entry
                // only when it is LIKES, so the order already in use cannot be picked.
                popActionMenu2.setActionEnabled(likeLabel, UserPrefs.INSTANCE.getCommentSort() == SortOrder.TIME);
                popActionMenu2.setActionEnabled(timeLabel, UserPrefs.INSTANCE.getCommentSort() == SortOrder.LIKES);
                popActionMenu2.show();
            }
        });
    }

}
