/*
 * Binds one Poll to a row. Position 0 uses the large layout and every other position uses the
 * small one. The poll counts as closed once its offline time is at or before now, and that choice
 * sets the label, icon, colors and duration text. The banner is sized from the holder width.
 * Comment and vote counts come from the shared counters, the like views are bound, and both the
 * banner and the container forward taps to the click callback.
 */
package app.ads.mapping;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.analytics.AppHelper;
import app.analytics.LikeToggle;
import app.report.RemoteImageView;

import com.mivelor.zodiac.R;
import com.mivelor.zodiac.ZodiacApp;
import com.mivelor.zodiac.model.Counter;
import com.mivelor.zodiac.model.poll.Poll;

import kotlin.jvm.internal.Intrinsics;

public final class PollViewHolder extends ContainerViewHolder {
    /**
     * Both fields are used for every bind. The context supplies strings, colors and drawables, and
     * the margin holds the default_margin dimension, which getDimension returns in pixels.
     */
    public final Context context;
    public final float margin;

    public PollViewHolder(Context context, View view, int view_width) {
        super(view, view_width);
        this.context = context;
        this.margin = ZodiacApp.Companion.getInstance().getResources().getDimension(R.dimen.default_margin);
    }

    public final void bindPoll(Poll poll, int position, final kotlin.jvm.functions.Function0<kotlin.Unit> click) {
        Intrinsics.checkNotNullParameter(poll, "poll");
        Intrinsics.checkNotNullParameter(click, "click");
        // Only the first position is the large, featured row.
        boolean top = position == 0;
        // Both layouts are set on every bind, one shown and one hidden, so a row bound earlier at
        // another position is corrected.
        if (top) {
            View largeLayout = getItemView().findViewById(R.id.poll_large_layout);
            Intrinsics.checkNotNullExpressionValue(largeLayout, "view.findViewById<View>(R.id.poll_large_layout)");
            show(largeLayout);
            View smallLayout = getItemView().findViewById(R.id.poll_small_layout);
            Intrinsics.checkNotNullExpressionValue(smallLayout, "view.findViewById<View>(R.id.poll_small_layout)");
            hide(smallLayout);
        } else {
            View largeLayout = getItemView().findViewById(R.id.poll_large_layout);
            Intrinsics.checkNotNullExpressionValue(largeLayout, "view.findViewById<View>(R.id.poll_large_layout)");
            hide(largeLayout);
            View smallLayout = getItemView().findViewById(R.id.poll_small_layout);
            Intrinsics.checkNotNullExpressionValue(smallLayout, "view.findViewById<View>(R.id.poll_small_layout)");
            show(smallLayout);
        }
        // A poll whose offline time equals the current millisecond already counts as closed.
        boolean closed = poll.getOffline().getTime() <= System.currentTimeMillis();
        // Only the ongoing label of the layout in use is hidden, or shown again for an open poll.
        if (closed) {
            if (top) {
                View largeOngoing = getItemView().findViewById(R.id.poll_large_label_ongoing);
                Intrinsics.checkNotNullExpressionValue(largeOngoing, "view.findViewById<View>(\u2026poll_large_label_ongoing)");
                hide(largeOngoing);
            } else {
                View smallOngoing = getItemView().findViewById(R.id.poll_small_label_ongoing);
                Intrinsics.checkNotNullExpressionValue(smallOngoing, "view.findViewById<View>(\u2026poll_small_label_ongoing)");
                hide(smallOngoing);
            }
        } else {
            show(getItemView().findViewById(top ? R.id.poll_large_label_ongoing : R.id.poll_small_label_ongoing));
        }
        ((ImageView) getItemView().findViewById(R.id.poll_deadline_icon)).setImageResource(closed ? R.drawable.ic_times_up : R.drawable.ic_funnel);
        // The label's background, text and color each come from the closed flag, on whichever
        // layout is in use.
        View labelLayout = top ? getItemView().findViewById(R.id.poll_large_label_layout) : getItemView().findViewById(R.id.poll_small_label_layout);
        Intrinsics.checkNotNullExpressionValue(labelLayout, "if (top)\n            vie\u2026poll_small_label_layout)");
        labelLayout.setBackground(closed ? androidx.core.content.ContextCompat.getDrawable(this.context, R.drawable.bg_polling_closed_label) : androidx.core.content.ContextCompat.getDrawable(this.context, R.drawable.bg_polling_ongoing_label));
        View labelText = top ? getItemView().findViewById(R.id.poll_large_label_text) : getItemView().findViewById(R.id.poll_small_label_text);
        Intrinsics.checkNotNullExpressionValue(labelText, "if (top)\n            vie\u2026.id.poll_small_label_text)");
        TextView textView = (TextView) labelText;
        textView.setText(this.context.getString(closed ? R.string.label_closed : R.string.label_ongoing));
        textView.setTextColor(this.context.getColor(closed ? R.color.purple14 : R.color.red04));
        // A closed poll shows when it closed, through formatRelativeTime. An open poll shows how
        // far off the end is at minute resolution, from getRelativeTimeSpanString with
        // MINUTE_IN_MILLIS, for example "in 2 hours".
        View durationView = getItemView().findViewById(R.id.poll_duration);
        Intrinsics.checkNotNullExpressionValue(durationView, "view.findViewById<TextView>(R.id.poll_duration)");
        ((TextView) durationView).setText(closed ? this.context.getString(R.string.label_closed_at, AppHelper.instance.formatRelativeTime(poll.getOffline().getTime())) : this.context.getString(R.string.label_ends_at, DateUtils.getRelativeTimeSpanString(poll.getOffline().getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()));
        View titleView = top ? getItemView().findViewById(R.id.poll_large_title) : getItemView().findViewById(R.id.poll_small_title);
        Intrinsics.checkNotNullExpressionValue(titleView, "if (top)\n            vie\u2026R.id.poll_small_title)");
        ((TextView) titleView).setText(poll.getTitle());
        // The large banner spans the width less two margins and uses 16:9. The small one takes a
        // third of the width less one margin and uses 3:2. With width 1080 and margin 48: large is
        // 984 × 553 (553.5 cut off by the int cast), and small is 312 × 208.
        float width = (top ? getWidth() : getWidth() / 3) - (top ? this.margin * 2 : this.margin);
        float height = width / (top ? 1.7777778f : 1.5f);
        View imageHolder = top ? getItemView().findViewById(R.id.poll_large_image) : getItemView().findViewById(R.id.poll_small_image);
        Intrinsics.checkNotNullExpressionValue(imageHolder, "if (top)\n            vie\u2026 R.id.poll_small_image) }");
        ViewGroup viewGroup = (ViewGroup) imageHolder;
        // The image holder is emptied first so that repeated binds do not stack banners in it.
        viewGroup.removeAllViews();
        Context context = viewGroup.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "holder.context");
        // Taps on the banner image also go to the caller's click callback, as taps on the
        // container do.
        RemoteImageView remoteImageView = new RemoteImageView(context, (int) width, (int) height, top ? RemoteImageView.BannerSize.LARGE : RemoteImageView.BannerSize.SMALL, !top, true, new kotlin.jvm.functions.Function0<kotlin.Unit>() {
            public final void performClick() {
                click.invoke();
            }

            @Override
            public kotlin.Unit invoke() {
                performClick();
                return kotlin.Unit.INSTANCE;
            }
        });
        viewGroup.addView(remoteImageView);
        // The small layout loads the banner name with ".p20" appended, while the large one uses it
        // unchanged.
        remoteImageView.loadImage(top ? poll.getBanner() : poll.getBanner() + ".p20");
        // Both counts come from the shared counter store keyed by the poll's key, not from the
        // Poll object.
        Counter counter = getApi().getCounters().getCounter(poll.getKey());
        View commentText = getItemView().findViewById(R.id.poll_comment_text);
        Intrinsics.checkNotNullExpressionValue(commentText, "view.findViewById<TextVi\u2026>(R.id.poll_comment_text)");
        ((TextView) commentText).setText(String.valueOf(counter.getComment()));
        View voteText = getItemView().findViewById(R.id.poll_vote_text);
        Intrinsics.checkNotNullExpressionValue(voteText, "view.findViewById<TextView>(R.id.poll_vote_text)");
        ((TextView) voteText).setText(String.valueOf(counter.getVote()));
        // The like count uses the same binding call as the photo card, but with the two boolean
        // flags reversed.
        LikeToggle.LikeFactory.bindCount$default(LikeToggle.factory, poll.getKey(), (ImageView) getItemView().findViewById(R.id.poll_like_icon), (TextView) getItemView().findViewById(R.id.poll_like_text), false, true, 0, 32, null);
        View publishTime = getItemView().findViewById(R.id.poll_publish_time);
        Intrinsics.checkNotNullExpressionValue(publishTime, "view.findViewById<TextVi\u2026>(R.id.poll_publish_time)");
        ((TextView) publishTime).setText(AppHelper.instance.formatRelativeTime(poll.getOnline().getTime()));
        // The click handler goes on the container here, while the photo card puts it on the whole
        // item view.
        getContainer().setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View it) {
                click.invoke();
            }
        });
    }
}
