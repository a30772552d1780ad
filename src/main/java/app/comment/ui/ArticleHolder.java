/*
 * Fills one article row of a RecyclerView from a Post: a 16:9 banner, a title and an optional
 * subtitle, an author block, a stack of paragraphs and one social button. Every text size comes
 * from the user's TextSize preference, read once per bind. Every image is sized from viewWidth,
 * which is fixed at construction. Containers are emptied before they are refilled, so bind can run
 * again on a recycled holder without stacking old views. Only the share button passes taps to the
 * caller's click callback.
 */
package app.comment.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.config.ViewExtensionsKt;
import app.analytics.AppHelper;
import app.facebook.FacebookPage;
import app.model.TextSize;
import app.prefs.UserPrefs;
import app.report.RemoteImageView;

import com.mivelor.zodiac.R;
import com.mivelor.zodiac.model.article.Paragraph;
import com.mivelor.zodiac.model.article.Post;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ArticleHolder extends BaseHolder {
    /**
     * Width in pixels that the row is laid out to. The banner and paragraph images take their size
     * from it, not from a measured view.
     */
    public final int viewWidth;

    public ArticleHolder(View view, int viewWidth) {
        super(view);
        Intrinsics.checkNotNullParameter(view, "view");
        this.viewWidth = viewWidth;
    }

    @SuppressLint("InflateParams")
    public final void bind(Post article, Function0<Unit> click) {
        Intrinsics.checkNotNullParameter(article, "article");
        Intrinsics.checkNotNullParameter(click, "click");

        Context context = getRoot().getContext();
        Intrinsics.checkNotNullExpressionValue(context, "view.context");
        float padding = context.getResources().getDimension(R.dimen.offset_10);

        // Images span the width minus the padding on both sides, and the cast truncates the float.
        // Example: viewWidth 1080 and padding 30 give 1080 - 60 = 1020 px wide, and the height is
        // 1020 * 9 / 16 = 573 after integer division.
        int bannerWidth = (int) (viewWidth - 2 * padding);
        int bannerHeight = bannerWidth * 9 / 16;

        // The retry callback does nothing
        RemoteImageView banner = new RemoteImageView(getRoot().getContext(), bannerWidth, bannerHeight, RemoteImageView.BannerSize.LARGE, false, false, () -> Unit.INSTANCE);
        banner.loadImage(article.getBanner());
        ViewGroup bannerHolder = findView(R.id.article_banner_holder);
        // Clearing first keeps a recycled holder from showing the previous article's banner beside
        // the new one.
        bannerHolder.removeAllViews();
        bannerHolder.addView(banner);

        // Read once, so the title, subtitle and every paragraph use the same size during this
        // bind.
        TextSize textSize = UserPrefs.INSTANCE.getFontSize();

        TextView title = findView(R.id.article_title);
        // The default branch throws for any TextSize value that has no case here.
        switch (textSize) {
            case NORMAL:
                // Sizes are in dp and do not follow the system font scale; only the in-app
                // TextSize changes them.
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f);
                break;
            case LARGE:
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f);
                break;
            case XLARGE:
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 37f);
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        title.setText(article.getTitle());

        TextView subtitle = findView(R.id.article_subtitle);
        switch (textSize) {
            case NORMAL:
                subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
                break;
            case LARGE:
                subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f);
                break;
            case XLARGE:
                subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f);
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        // A null subtitle hides the view, but an empty string still shows it with no text.
        if (article.getSubtitle() == null) {
            ViewExtensionsKt.hide(subtitle);
        } else {
            ViewExtensionsKt.show(subtitle);
            subtitle.setText(article.getSubtitle());
        }

        ViewGroup meta_info_holder = findView(R.id.article_meta_info);
        // The author block needs both a non-empty author and a non-empty avatar URL. If either is
        // missing, the whole meta block is hidden and the name, avatar and time are not set.
        if (article.getAuthor() == null || article.getAuthor().length() == 0 || article.getAvatar() == null || article.getAvatar().length() == 0) {
            ViewExtensionsKt.hide(meta_info_holder);
        } else {
            ViewExtensionsKt.show(meta_info_holder);

            TextView author = findView(R.id.article_author);
            author.setText(article.getAuthor());

            ImageView avatarView = findView(R.id.article_avatar);
            // No success or failure callbacks
            AppHelper.instance.loadImage(avatarView, article.getAvatar(), () -> Unit.INSTANCE, () -> Unit.INSTANCE);

            TextView inter = findView(R.id.article_time);
            inter.setText(AppHelper.instance.formatRelativeTimeFromText(article.getAvailable()));
        }

        ViewGroup paragraph_holder = findView(R.id.article_paragraph);
        // Paragraph views are rebuilt from scratch on each bind, one inflated view per Paragraph,
        // in list order.
        paragraph_holder.removeAllViews();
        for (Paragraph paragraph : article.getParagraphs()) {
            // With a null parent, the layout root's own layout parameters are not applied, and
            // addView then gives the view the holder's default parameters.
            View view = LayoutInflater.from(getRoot().getContext()).inflate(R.layout.include_article_paragraph, null, false);
            view.setBackgroundColor(AppHelper.instance.getColor(R.color.transparent));
            paragraph_holder.addView(view);
            // Each paragraph view is freshly inflated, so a null head, body or image leaves that
            // part in its layout default state. These branches only show views and never hide
            // them.
            if (paragraph.getHead() != null) {
                TextView title1 = view.findViewById(R.id.post_paragraph_title);
                Intrinsics.checkNotNullExpressionValue(title1, "title");
                ViewExtensionsKt.show(title1);
                title1.setText(paragraph.getHead());
                switch (textSize) {
                    case NORMAL: {
                        title1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
                        break;
                    }
                    case LARGE: {
                        title1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f);
                        break;
                    }
                    case XLARGE: {
                        title1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 27f);
                        break;
                    }
                    default:
                        throw new NoWhenBranchMatchedException();
                }
            }
            if (paragraph.getBody() != null) {
                TextView body = view.findViewById(R.id.post_paragraph_content);
                Intrinsics.checkNotNullExpressionValue(body, "body");
                ViewExtensionsKt.show(body);
                body.setText(paragraph.getBody());
                switch (textSize) {
                    case NORMAL: {
                        body.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
                        break;
                    }
                    case LARGE: {
                        body.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f);
                        break;
                    }
                    case XLARGE: {
                        body.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f);
                        break;
                    }
                    default:
                        throw new NoWhenBranchMatchedException();
                }
            }
            if (paragraph.getImage() != null) {
                LinearLayout holder = view.findViewById(R.id.post_paragraph_image);
                Intrinsics.checkNotNullExpressionValue(holder, "holder");
                ViewExtensionsKt.show(holder);

                // Paragraph images use the banner width. When both dimensions are given, the
                // height keeps the image's own aspect ratio; otherwise it falls back to the 16:9
                // banner height. Example: an 800 x 600 image at width 1020 gets 600 * 1020 / 800 =
                // 765, and multiplying before dividing keeps the integer result to the pixel.
                int customBannerHeight = bannerHeight;
                if (paragraph.getImage_width() != null && paragraph.getImage_height() != null) {
                    customBannerHeight = paragraph.getImage_height() * bannerWidth / paragraph.getImage_width();
                }
                RemoteImageView paragraphImage = new RemoteImageView(holder.getContext(), bannerWidth, customBannerHeight, RemoteImageView.BannerSize.LARGE, false, false, () -> Unit.INSTANCE);

                holder.removeAllViews();
                holder.addView(paragraphImage);
                paragraphImage.loadImage(paragraph.getImage());
            }
        }

        View facebookShare = findView(R.id.article_facebook_share);
        // Both buttons are hidden first and exactly one is shown below, so a recycled row never
        // shows both.
        ViewExtensionsKt.hide(facebookShare);
        facebookShare.setOnClickListener((view) -> click.invoke());

        View facebookFollow = findView(R.id.article_facebook_follow);
        ViewExtensionsKt.hide(facebookFollow);
        facebookFollow.setOnClickListener((view) -> FacebookPage.instance.openFacebookPage(facebookFollow.getContext()));

        // When isFacebookInstalled() is true, only the follow button shows, and it calls
        // FacebookPage.openFacebookPage. Otherwise only the share button shows, and it runs the
        // caller's click.
        if (FacebookPage.instance.isFacebookInstalled()) {
            ViewExtensionsKt.show(facebookFollow);
        } else {
            ViewExtensionsKt.show(facebookShare);
        }
    }
}
