/*
 * Binds one Photo to a card in a two-column grid. The card's width comes from the screen width and
 * its height from the thumbnail's aspect ratio. A new PhotoView is placed in the card, then the
 * caption, avatar, author, like count and click handler are filled in. When sub_status is true,
 * the photo's current status is also requested. If that status brings a different counter, the
 * listener updates the shared counters, the like display, the Photo object and PhotoCache.
 */
package app.ads.mapping;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.analytics.AppHelper;
import app.analytics.LikeToggle;
import app.config.ViewExtensionsKt;
import app.dao.PhotoCache;
import app.profile.UserProfile;
import app.trend.util.ImageSizing;
import app.trend.util.PhotoView;

import com.mivelor.zodiac.R;
import com.mivelor.zodiac.model.trend.Photo;
import com.mivelor.zodiac.model.trend.Size;
import com.mivelor.zodiac.model.trend.Status;
import com.mivelor.zodiac.model.trend.Type;

import kotlin.jvm.internal.Intrinsics;

public final class PhotoViewHolder extends ContainerViewHolder {
    /**
     * Five dp converted to pixels once per holder. It serves as the gap between the edges and the
     * two columns.
     */
    public final int spacing;

    public PhotoViewHolder(
            Context context, View view, int view_width) {
        super(view, view_width);
        this.spacing = AppHelper.instance.dpToPx(5.0f);
    }

    public final void bindPhoto(
            final Photo photo, boolean sub_status, final kotlin.jvm.functions.Function0<kotlin.Unit> click) {
        Intrinsics.checkNotNullParameter(photo, "photo");
        Intrinsics.checkNotNullParameter(click, "click");

        // Three gaps (left, middle and right) are taken from the screen width and the rest is
        // split between two columns. With a 1080 px screen and 15 px spacing: (1080 − 45) / 2 =
        // 517 px, because integer division drops the half pixel.
        int width = (AppHelper.instance.getScreenWidth() - (this.spacing * 3)) / 2;

        // Size the card to the thumbnail's aspect ratio and show the photo in it
        int height = ImageSizing.scaleHeight(width, new Size(photo.getThumbnail_width(), photo.getThumbnail_height()));
        ViewGroup container = (ViewGroup) findView(R.id.photo_card_container);
        AppHelper.instance.setSize(container, width, height);
        Context context = getItemView().getContext();
        Intrinsics.checkNotNullExpressionValue(context, "view.context");
        // A fresh PhotoView is built on every bind with this exact size, so the size chosen above
        // always matches the thumbnail shown.
        PhotoView photoView = new PhotoView(context, width, height, Type.SMALL, false);
        ViewExtensionsKt.setSingleChild(container, photoView);
        photoView.showPhoto(photo);

        TextView contentView = (TextView) findView(R.id.photo_card_content);
        // An empty caption hides the text view instead of showing blank text. A non-empty caption
        // shows the view again, in case an earlier bind hid it.
        if (photo.getContent().length() > 0) {
            show(contentView);
            contentView.setText(photo.getContent());
        } else {
            hide(contentView);
        }

        ImageView avatarView = (ImageView) findView(R.id.photo_card_author_avatar);
        // The drawable name is built from the photo's zodiac value. The id is found before the
        // branch because both paths need it: as the fallback for a remote avatar and as the image
        // itself when there is no avatar.
        int identifier = AppHelper.instance.getResourceId("zodiac_avatar_" + photo.getZodiac(), "drawable");
        if (!(photo.getAvatar() == null || photo.getAvatar().length() == 0)) {
            // Both completion callbacks do nothing and only return Unit.
            UserProfile.INSTANCE.loadImageWithFallback(avatarView, photo.getAvatar(), identifier, () -> kotlin.Unit.INSTANCE, () -> kotlin.Unit.INSTANCE);
        } else {
            avatarView.setImageResource(identifier);
        }

        ((TextView) findView(R.id.photo_card_author_name)).setText(photo.getAuthor());


        // Wraps the like-count binding so it can run now and again from the status listener. The
        // icon and text views are looked up from the item view each time it runs.
        class LikeRefresh extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function0<kotlin.Unit> {
            LikeRefresh() {
                super(0);
            }

            public final void refresh() {
                LikeToggle.LikeFactory.bindCount$default(LikeToggle.factory, photo.getKey(), (ImageView) getItemView().findViewById(R.id.photo_card_like_icon), (TextView) getItemView().findViewById(R.id.photo_card_like_text), true, false, 0, 32, null);
            }

            @Override
            public kotlin.Unit invoke() {
                refresh();
                return kotlin.Unit.INSTANCE;
            }
        }
        final LikeRefresh likeRefresh = new LikeRefresh();
        // This first run makes the like count appear at bind time, without waiting for any status.
        likeRefresh.refresh();

        // A tap anywhere on the card's item view goes to the caller's click callback.
        getItemView().setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                click.invoke();
            }
        });


        // The status is requested only when sub_status is true; otherwise the card shows whatever
        // the Photo already holds.
        if (sub_status) {

            class StatusListener extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function1<Status, kotlin.Unit> {

                public StatusListener(){super(1);}

                @Override
                public kotlin.Unit invoke(Status status) {
                    onStatus(status);
                    return kotlin.Unit.INSTANCE;
                }

                public final void onStatus(Status status) {
                    Intrinsics.checkNotNullParameter(status, "status");
                    // Nothing happens unless the status is for this photo's key and its counter
                    // differs from the photo's. In that case the shared counter store is written
                    // first and then the like display is refreshed. The Photo's counter,
                    // activation and deletion fields are updated after that, and the updated photo
                    // is written to PhotoCache.
                    if (Intrinsics.areEqual(status.getKey(), photo.getKey()) && !Intrinsics.areEqual(status.getCounter(), photo.getCounter())) {
                        PhotoViewHolder.this.getApi().getCounters().putCounter(photo.getKey(), status.getCounter());
                        likeRefresh.refresh();
                        photo.getCounter().copy(status.getCounter());
                        photo.setActivated(status.getActivated());
                        photo.setDeletion(status.getDeletion());
                        PhotoCache.instance.updateTrendPhoto(photo);
                    }
                }
            }
            StatusListener statusListener = new StatusListener();
            String key = photo.getKey();
            // The listener captures this photo and likeRefresh, so whenever the status arrives it
            // updates this photo's data.
            getApi().getTrends().getPhotos().getPhotoActions().loadStatus(key, statusListener);


        }
    }
}
