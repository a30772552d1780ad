/*
 * Binds one full-width photo post: the image sized from the screen width and the photo's own
 * dimensions, the author's avatar with a zodiac fallback, the relative time, the caption and one
 * action button. Through the caller's click callback, the button reports DELETE for the user's own
 * photo and REPORT for any other photo.
 */
package app.comment.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.config.ViewExtensionsKt;
import app.analytics.AppHelper;
import app.profile.UserProfile;
import app.trend.util.ImageSizing;
import app.trend.util.PhotoView;

import com.mivelor.zodiac.R;
import com.mivelor.zodiac.model.trend.Action;
import com.mivelor.zodiac.model.trend.Photo;
import com.mivelor.zodiac.model.trend.Size;
import com.mivelor.zodiac.model.trend.Type;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class PhotoHolder extends BaseHolder {
    public PhotoHolder(View view) {
        super(view);
        Intrinsics.checkNotNullParameter(view, "view");
    }

    public final void bind(Photo photo, Function1<? super Action, Unit> click) {
        Intrinsics.checkNotNullParameter(photo, "photo");
        Intrinsics.checkNotNullParameter(click, "click");

        int width = AppHelper.instance.getScreenWidth();
        // The height comes from ImageSizing.scaleHeight for the screen width and the photo's
        // stored size. The container is set to that size before the PhotoView is placed inside it.
        int height = ImageSizing.scaleHeight(width, new Size(photo.getWidth(), photo.getHeight()));

        ViewGroup content_container = findView(R.id.photo_content_container);
        AppHelper.instance.setSize(content_container, width, height);
        PhotoView photoView = new PhotoView(getRoot().getContext(), width, height, Type.LARGE, false);
        ViewExtensionsKt.setSingleChild(content_container, photoView);
        photoView.showPhoto(photo);

        ImageView avatarView = findView(R.id.photo_content_author_avatar);
        // The drawable is found by name, so a zodiac value of 3 looks up zodiac_avatar_3.
        int zodiacRes = AppHelper.instance.getResourceId("zodiac_avatar_" + photo.getZodiac(), "drawable");
        ImageView zodiacView = findView(R.id.photo_content_author_zodiac);
        // The badge starts hidden on every bind. With no avatar URL, the zodiac drawable becomes
        // the avatar itself and the badge stays hidden. With a URL, the badge is prepared; the
        // first callback of loadImageWithFallback shows it and the second hides it.
        ViewExtensionsKt.hide(zodiacView);
        if (photo.getAvatar() == null || photo.getAvatar().length() == 0) {
            avatarView.setImageResource(zodiacRes);
        } else {
            zodiacView.setImageResource(zodiacRes);
            UserProfile.INSTANCE.loadImageWithFallback(avatarView, photo.getAvatar(), zodiacRes, () -> {
                ViewExtensionsKt.show(zodiacView);
                return Unit.INSTANCE;
            }, () -> {
                ViewExtensionsKt.hide(zodiacView);
                return Unit.INSTANCE;
            });
        }
        TextView author_name = findView(R.id.photo_content_author_name);
        author_name.setText(photo.getAuthor());

        TextView author_time = findView(R.id.photo_content_time);
        author_time.setText(AppHelper.instance.formatRelativeTime(photo.getTimestamp().getTime()));

        TextView author_content = findView(R.id.photo_content_text);
        // length() is called directly, so content must be non-null. An empty caption hides the
        // view, but its text is still set.
        if (photo.getContent().length() == 0) {
            ViewExtensionsKt.hide(author_content);
        } else {
            ViewExtensionsKt.show(author_content);
        }
        author_content.setText(photo.getContent());

        ImageView action_icon = findView(R.id.photo_content_action_icon);
        action_icon.setImageResource(photo.owned() ? R.drawable.ic_delete : R.drawable.ic_report);

        View action_view = findView(R.id.photo_content_action);
        // owned() is checked again at tap time, so the action matches the icon as long as
        // ownership has not changed since bind.
        action_view.setOnClickListener((view) -> click.invoke(photo.owned() ? Action.DELETE : Action.REPORT));
    }
}
