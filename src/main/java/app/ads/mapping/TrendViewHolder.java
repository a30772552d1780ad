/*
 * Binds one Trend to a card. It shows the time left (or a closed label) with a matching icon, the
 * title, a full-width 2:1 banner, comment and photo counts, and the like views. Both the banner
 * and the container send taps to the click callback.
 */
package app.ads.mapping;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.analytics.LikeToggle;
import app.report.RemoteImageView;

import com.mivelor.zodiac.R;
import com.mivelor.zodiac.ZodiacApp;
import com.mivelor.zodiac.model.Counter;
import com.mivelor.zodiac.model.trend.Trend;

import kotlin.jvm.internal.Intrinsics;

public final class TrendViewHolder extends ContainerViewHolder {
    public final Context context;
    public final float margin;

    public TrendViewHolder(Context context, View view, int view_width) {
        super(view, view_width);
        this.context = context;
        // The margin is the default_margin dimension in pixels and is read once per holder.
        this.margin = ZodiacApp.Companion.getInstance().getResources().getDimension(R.dimen.default_margin);
    }

    public final void bindTrend(Trend trend, final kotlin.jvm.functions.Function0<kotlin.Unit> click) {
        Intrinsics.checkNotNullParameter(trend, "trend");
        Intrinsics.checkNotNullParameter(click, "click");
        // The trend is closed once its offline time is at or before now. A closed trend shows only
        // the closed label. An open one shows the time until it ends at minute resolution, with a
        // funnel icon instead of the times-up icon.
        boolean closed = trend.getOffline().getTime() <= System.currentTimeMillis();
        ((TextView) findView(R.id.trend_time_text)).setText(closed ? this.context.getString(R.string.label_closed) : DateUtils.getRelativeTimeSpanString(trend.getOffline().getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString());
        ((ImageView) findView(R.id.trend_time_icon)).setImageResource(closed ? R.drawable.ic_times_up : R.drawable.ic_funnel);
        ((TextView) findView(R.id.trend_title)).setText(trend.getTitle());
        // The banner spans the holder width less a margin on each side, at half that height. With
        // width 1080 and margin 48, it is 984 × 492.
        float width = getWidth() - (this.margin * 2);
        // A new image view is built on every bind, and taps on it are forwarded to the click
        // callback.
        RemoteImageView remoteImageView = new RemoteImageView(this.context, (int) width, (int) (width / 2.0f), RemoteImageView.BannerSize.LARGE , false, true, new kotlin.jvm.functions.Function0<kotlin.Unit>() {
            public final void performClick() {
                click.invoke();
            }

            @Override
            public kotlin.Unit invoke() {
                performClick();
                return kotlin.Unit.INSTANCE;
            }
        });
        ViewGroup viewGroup = (ViewGroup) findView(R.id.trend_banner_holder);
        // The holder is emptied first so it only ever holds the banner from the latest bind.
        viewGroup.removeAllViews();
        viewGroup.addView(remoteImageView);
        remoteImageView.loadImage(trend.getBanner());
        // The counts are read from the shared counter store by the trend's key. This card shows
        // comment and photo counts, where the poll row shows comment and vote counts.
        Counter counter = getApi().getCounters().getCounter(trend.getKey());
        ((TextView) findView(R.id.trend_comment_text)).setText(String.valueOf(counter.getComment()));
        ((TextView) findView(R.id.trend_photo_text)).setText(String.valueOf(counter.getPhoto()));
        // The full bindCount is called here with white as the color resource, while the other
        // holders use the default-argument variant.
        LikeToggle.factory.bindCount(trend.getKey(), (ImageView) getItemView().findViewById(R.id.trend_like_icon), (TextView) getItemView().findViewById(R.id.trend_like_text), false, true, R.color.white);
        // A tap anywhere on the container also runs the click callback.
        getContainer().setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                click.invoke();
            }
        });
    }
}
