/*
 * Renders one saved photo draft in a list row and routes taps on it. bind parses the draft's
 * stored trend JSON for a title and offline date, fills the text views and the image from the
 * draft's file, then picks a click action. An expired trend shows a mask and a toast in place of
 * the caller's click. applySwipeState installs the row's tap listener: in swipe mode it toggles
 * selection, otherwise it runs onClick. That listener reads the onClick field at tap time, so bind
 * may run before or after applySwipeState.
 */
package app.trend.util.draft;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.config.ViewExtensionsKt;
import app.analytics.AppHelper;
import app.glide.GlideApp;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.mivelor.zodiac.R;
import com.mivelor.zodiac.dao.model.PhotoDraft;
import com.mivelor.zodiac.model.trend.Trend;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.io.File;
import java.util.Date;

public final class PhotoDraftViewHolder extends RecyclerView.ViewHolder {

    public final View view;

    public PhotoDraftViewHolder(View view) {
        super(view);
        Intrinsics.checkNotNullParameter(view, "view");
        this.view = view;
        // With these defaults, a tap or a toggle before bind calls a do-nothing handler rather
        // than a null field.
        onClick = NoOpClickAction.INSTANCE;
        onSelect = NoOpSelectAction.INSTANCE;
    }

    public Function0<Unit> onClick;
    public Function1<? super Boolean, Unit> onSelect;
    /**
     * Selection flag for swipe mode. applySwipeState resets it to false and toggleSelected flips
     * it.
     */
    public boolean selected;

    public final void bind(
            PhotoDraft draft,
            Function0<Unit> click,
            Function1<? super Boolean, Unit> select
    ) {
        Intrinsics.checkNotNullParameter(draft, "draft");
        Intrinsics.checkNotNullParameter(click, "click");
        Intrinsics.checkNotNullParameter(select, "select");

        Trend.Companion companion = Trend.Companion;
        String json = draft.getTrend();
        Intrinsics.checkNotNullExpressionValue(json, "draft.trend");
        // fromJson may return null. Every later use of trend checks for that, falling back to an
        // empty title and the caller's plain click.
        Trend trend = companion.fromJson(json);

        String title = trend != null ? trend.getTitle() : null;
        ((TextView) findView(R.id.photo_draft_title))
                .setText(title != null ? title : "");
        ((TextView) findView(R.id.photo_draft_content))
                .setText(draft.getContent());
        ((TextView) findView(R.id.photo_draft_time))
                .setText(AppHelper.instance.formatRelativeTime(draft.getTimestamp()));

        // Loads the image from the local file path with both memory and disk caching enabled.
        GlideApp.with(view.getContext())
                .load(new File(draft.getPath()))
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into((ImageView)findView(R.id.photo_draft_image));

        // Without a trend or an offline date, the mask is hidden and a tap calls the caller's
        // click.
        ViewExtensionsKt.hide(findView(R.id.photo_draft_expired_mask));
        onClick = click;
        if (trend != null) {
            Date expireTime = trend.getOffline();
            if (expireTime != null) {
                // A draft counts as expired only when the offline time is strictly before now. For
                // example, an offline date one second in the past shows the mask and installs the
                // toast action.
                if (expireTime.getTime() < System.currentTimeMillis()) {
                    ViewExtensionsKt.show(findView(R.id.photo_draft_expired_mask));
                    final class ExpiredDraftClick extends Lambda<Unit> implements Function0<Unit> {
                        ExpiredDraftClick() {
                            super(0);
                        }

                        @Override
                        public Unit invoke() {
                            Toast.makeText(
                                    view.getContext(),
                                    view.getContext().getString(R.string.toast_photo_draft_expired),
                                    Toast.LENGTH_LONG
                            ).show();
                            return Unit.INSTANCE;
                        }
                    }
                    // Replaces the caller's click, so tapping an expired draft only shows the
                    // toast. onSelect is still assigned below.
                    onClick = new ExpiredDraftClick();
                } else {
                    // A future offline date keeps the mask hidden and the caller's click, the same
                    // as the default path.
                    ViewExtensionsKt.hide(findView(R.id.photo_draft_expired_mask));
                    onClick = click;
                }
            }
        }

        this.onSelect = select;
    }

    public final void applySwipeState(boolean inSwipe) {
        View holder = view.findViewById(R.id.holder_container);
        View foreground = view.findViewById(R.id.photo_draft_swipe_fg);

        if (inSwipe) {
            // In swipe mode, a row tap toggles selection and the foreground is shifted 56 dp.
            holder.setOnClickListener(v -> toggleSelected());
            Intrinsics.checkNotNullExpressionValue(foreground, "foreground");
            foreground.setTranslationX(AppHelper.instance.dpToPx(56));
        } else {
            // The lambda reads onClick only when tapped, so a later bind changes what it runs
            // without calling this method again.
            holder.setOnClickListener(v -> onClick.invoke());
            Intrinsics.checkNotNullExpressionValue(foreground, "foreground");
            foreground.setTranslationX(0f);
        }

        // Every mode change clears the selection and sets the icon to the disabled color, but
        // onSelect is not told about this reset.
        selected = false;
        ((ImageView)view.findViewById(R.id.photo_draft_swipe_icon)).setColorFilter(
                AppHelper.instance.getColor(R.color.item_select_disable_color)
        );
    }

    public final void toggleSelected() {
        selected = !selected;
        int color = selected
                ? R.color.item_select_enable_color
                : R.color.item_select_disable_color;
        ((ImageView)findView(R.id.photo_draft_swipe_icon)).setColorFilter(
                AppHelper.instance.getColor(color)
        );
        // The new state is reported after the icon color has been updated. For example, the first
        // toggle after applySwipeState sends true.
        onSelect.invoke(selected);
    }

    /**
     * Throws if the id is missing from the view. The cast to T is unchecked, so a wrong type fails
     * at the caller's assignment rather than here.
     */
    public final <T extends View> T findView(int id) {
        View found = view.findViewById(id);
        Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(id)");
        //noinspection unchecked
        return (T) found;
    }

    public final View getView() {
        return view;
    }

}
