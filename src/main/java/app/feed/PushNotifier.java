/*
 * Builds and posts the app's custom-layout push notifications for posts, polls, horoscopes,
 * feedback, and comment or photo likes and replies, and registers the channels they post to. Every
 * show method follows the same path: it checks its inputs, builds a launch Intent for
 * SplashActivity with push extras, fills a RemoteViews layout, and wraps everything in a
 * PendingIntent and NotificationCompat builder posted under a fixed id. In that layout the app
 * name, the time and the body text are drawn into bitmaps by TextBitmapRenderer, and post and poll
 * also get a Glide-loaded banner. On API 26 and above, createNotificationChannels must have run
 * first so each channel id used here exists. The only shared state is the static margin and the
 * two stateless singletons.
 */
package app.feed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.config.AppConfig;
import app.analytics.AppHelper;
import app.glide.GlideApp;
import app.notify.TopicSubscriber;
import app.typography.FontManager;

import com.mivelor.zodiac.R;
import com.mivelor.zodiac.ZodiacApp;
import com.mivelor.zodiac.view.activity.SplashActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class PushNotifier {

    /**
     * Shared entry point; the class keeps no per-call state, so every show method builds its
     * Intent, views and bitmaps from scratch on each call.
     */
    public static final PushNotifier instance = new PushNotifier();

    /**
     * Pixel value of the offset_10 dimension, read once when the class is first loaded. Layout
     * widths below subtract margin * 4; for example, a 1080 px screen with a 30 px margin leaves
     * 960 px for text and banners.
     */
    public static final int margin =
            (int) ZodiacApp.Companion.getInstance().getResources().getDimension(R.dimen.offset_10);

    /**
     * Turns strings into ARGB_8888 bitmaps so text reaches the RemoteViews image slots already set
     * in the typeface from FontManager. It holds no fields, and each call creates its own Paint
     * and TextView.
     */
    public static final class TextBitmapRenderer {
        public static final TextBitmapRenderer instance = new TextBitmapRenderer();

        /**
         * Converts a size to pixels by multiplying by the display density, but never by less than
         * 3. A density of 2.0 therefore gives 14 → 42 px, and a density of 3.5 gives 14 → 49 px.
         * Because it reads density rather than scaledDensity, the user's font-size setting does
         * not change the result.
         */
        public float scaleForDensity(float sizeDp) {
            Resources r = ZodiacApp.Companion.getInstance().getResources();
            float factor = Math.max(r.getDisplayMetrics().density, 3f);
            return sizeDp * factor;
        }

        /**
         * Convenience overload that renders with zero extra letter spacing.
         */
        public Bitmap renderWrappedText(
                String text,
                float textSizeSp,
                int textColor,
                FontManager.FontStyle fontStyle,
                int width,
                int lines
        ) {
            return renderWrappedText(text, textSizeSp, textColor, fontStyle, width, lines, 0f);
        }

        /**
         * Lays out text in a detached TextView limited to `lines` lines, with an ellipsis at the
         * end, and draws it into a bitmap exactly `width` px wide. The height is the rounded
         * single-line height from Paint metrics, times the number of lines actually used, so short
         * text yields a shorter bitmap.
         */
        public Bitmap renderWrappedText(
                String text,
                float textSizeSp,
                int textColor,
                FontManager.FontStyle fontStyle,
                int width,
                int lines,
                float letterSpacing
        ) {
            // This Paint is never drawn with; it only supplies ascent and descent for the bitmap
            // height. It must therefore carry the same size and typeface as the TextView, or the
            // bitmap height will not match the drawn lines.
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setAntiAlias(true);
            paint.setTextSize(scaleForDensity(textSizeSp));
            paint.setTypeface(FontManager.INSTANCE.getTypeface(fontStyle));
            paint.setLetterSpacing(letterSpacing);

            // The TextView is never attached to a window; measure, layout and draw are called by
            // hand below, so nothing here needs to run inside an activity.
            TextView tv = new TextView(ZodiacApp.Companion.getInstance().getApplicationContext());
            tv.setText(text);
            // The size is passed in raw pixels because scaleForDensity has already scaled it;
            // using an sp unit here would scale it a second time.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleForDensity(textSizeSp));
            tv.setTypeface(FontManager.INSTANCE.getTypeface(fontStyle));
            // Together with setMaxLines, this cuts overflowing text at the last allowed line and
            // ends it with an ellipsis instead of adding lines.
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setTextColor(textColor);
            tv.setMaxLines(lines);
            // Without font padding, the first line starts at the top edge, so the drawn lines fit
            // the height computed from ascent and descent.
            tv.setIncludeFontPadding(false);
            tv.setLetterSpacing(letterSpacing);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            layoutParams.setMargins(0, 0, 0, 0);
            tv.setLayoutParams(layoutParams);

            // The cast applies before the multiplication, so one line height is rounded first and
            // then multiplied. For example, ascent -30.5 and descent 8.2 give (int)(39.2) = 39,
            // times 2 lines = 78 px. Math.max keeps the height at least 1, because createBitmap
            // rejects a zero size.
            Bitmap bm = Bitmap.createBitmap(width, Math.max(1, (int) (-paint.ascent() + paint.descent() + 0.5f) * lines),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);

            // Both dimensions are EXACTLY the bitmap size, so the TextView wraps at the bitmap
            // width. Its maxLines setting then decides how many lines it keeps.
            tv.measure(
                    View.MeasureSpec.makeMeasureSpec(
                            canvas.getWidth(),
                            View.MeasureSpec.EXACTLY
                    ), View.MeasureSpec.makeMeasureSpec(canvas.getHeight(), View.MeasureSpec.EXACTLY)
            );
            // The line count read next is only valid once measure has produced a layout.
            tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());

            // Shrink the bitmap when the text needs fewer lines than allowed
            if (tv.getLineCount() < lines) {
                // For example, with lines = 2 and text that fits on one line, the bitmap is
                // rebuilt at 39 px instead of 78 px, so no empty second row is left in the
                // notification.
                bm = Bitmap.createBitmap(
                        width,
                        Math.max(1, (int) (-paint.ascent() + paint.descent() + 0.5f) * tv.getLineCount()),
                        Bitmap.Config.ARGB_8888
                );
                canvas = new Canvas(bm);
                // The TextView has to be measured and laid out again against the new, shorter
                // canvas; otherwise it would keep the old height.
                tv.measure(
                        View.MeasureSpec.makeMeasureSpec(
                                canvas.getWidth(),
                                View.MeasureSpec.EXACTLY
                        ), View.MeasureSpec.makeMeasureSpec(canvas.getHeight(), View.MeasureSpec.EXACTLY)
                );
                tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());
            }

            // Draws from the top-left of whichever bitmap is current: the original one, or the
            // shrunk one from the branch above.
            tv.draw(canvas);
            return bm;
        }

        /**
         * Draws one unwrapped line whose bitmap is sized exactly to the text: width from
         * measureText and height from ascent plus descent, each rounded to the nearest pixel.
         * Nothing wraps or ellipsizes, so long text simply makes a wider bitmap.
         */
        public Bitmap renderSingleLine(
                String text,
                float textSizeSp,
                int textColor,
                FontManager.FontStyle fontStyle
        ) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setAntiAlias(true);
            paint.setTextSize(scaleForDensity(textSizeSp));
            paint.setTypeface(FontManager.INSTANCE.getTypeface(fontStyle));
            paint.setColor(textColor);
            // Adding 0.5f before truncating rounds to the nearest pixel; for example, a measured
            // width of 120.6 becomes 121.
            int width = (int) (paint.measureText(text) + 0.5f);
            int height = Math.max(1, (int) (-paint.ascent() + paint.descent() + 0.5f));
            Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            // The baseline sits at -ascent, so the tallest glyphs touch the top edge and
            // descenders fill the rest of the height computed above.
            canvas.drawText(text, 0f, -paint.ascent(), paint);
            return bm;
        }
    }

    /**
     * Posts a post alert with a wrapped body and a 16:9 banner loaded from the configured image
     * base URL. isGallery and alertId travel as Intent extras so the launch screen can receive
     * them. The Glide load blocks the calling thread until it succeeds or fails.
     */
    public void showPostNotification(
            String alertId,
            String title,
            String content,
            String image,
            boolean isGallery
    ) {
        Context context = ZodiacApp.Companion.getInstance().getApplicationContext();
        // Each show method returns without posting if the application context is unavailable.
        if (context == null) return;
        // It posts nothing unless alertId, title and content are all non-empty.
        if (TextUtils.isEmpty(alertId) || TextUtils.isEmpty(title) || TextUtils.isEmpty(content)) return;

        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context rather than from an activity.
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Every show method sets enter_from to PUSH and push_topic to its TopicType name. Post,
        // poll and horoscope also add push_target.
        intent.putExtra("enter_from", "PUSH");
        intent.putExtra("push_topic", TopicSubscriber.TopicType.POST.name());
        intent.putExtra("push_target", alertId);
        intent.putExtra("push_gallery", isGallery);

        // The setImageViewBitmap calls below target view ids (notification_app, notification_time,
        // notification_content, notification_banner) that must exist in this layout.
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_article);

        int colorWhite = AppHelper.instance.getColor(R.color.white);
        int color60 = AppHelper.instance.getColor(R.color.white_60);

        Bitmap bitmap1 = TextBitmapRenderer.instance.renderSingleLine(
                context.getString(R.string.app_name), 11f, colorWhite, FontManager.FontStyle.MEDIUM
        );
        contentView.setImageViewBitmap(R.id.notification_app, bitmap1);

        // The time is formatted once, when the notification is built, and stored as an image, so
        // it stays fixed while the notification remains shown.
        String date = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        Bitmap bitmap2 = TextBitmapRenderer.instance.renderSingleLine(
                date, 11f, color60, FontManager.FontStyle.MEDIUM
        );
        contentView.setImageViewBitmap(R.id.notification_time, bitmap2);

        // Body text gets the full inset width (screen width - 4 * margin, for example 960 px) and
        // at most two lines.
        Bitmap bitmap3 = TextBitmapRenderer.instance.renderWrappedText(
                content, 14f, colorWhite, FontManager.FontStyle.MEDIUM,
                AppHelper.instance.getScreenWidth() - margin * 4, 2
        );
        contentView.setImageViewBitmap(R.id.notification_content, bitmap3);

        int expectWidth = AppHelper.instance.getScreenWidth() - margin * 4;
        // The banner is requested at 16:9 of the text width: 960 px wide gives 960 * 9 / 16 = 540
        // px high.
        int expectHeight = expectWidth * 9 / 16;

        Bitmap bitmap4;
        try {
            String url = AppConfig.INSTANCE.getImageUrl() + image;
            // get() waits for Glide to finish. Any exception, including a failed download or a bad
            // URL, drops into the catch block, so the banner slot always gets an image.
            bitmap4 = GlideApp.with(context)
                    .asBitmap()
                    .load(url)
                    .submit(expectWidth, expectHeight)
                    .get();
        } catch (Exception e) {
            Resources assetManager = context.getResources();
            // The fallback is the bundled notification_default drawable, decoded at the resource's
            // density.
            bitmap4 = BitmapFactory.decodeResource(assetManager, R.drawable.notification_default);
        }
        contentView.setImageViewBitmap(R.id.notification_banner, bitmap4);

        // Each notification type uses its own request code. Because FLAG_UPDATE_CURRENT rewrites
        // the extras of an existing PendingIntent with the same code and target, separate codes
        // keep each type's extras from overwriting the others'.
        int requestId = 9125;
        // FLAG_IMMUTABLE sets the mutability that Android 12 and above require for every
        // PendingIntent.
        int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestId, intent, flag);
        // On API 26 and above, the channel's settings decide the sound; the builder's sound
        // applies on older releases.
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String channelId = "notify_channel_post";
        // The channel id has to match one that createNotificationChannels registers; otherwise the
        // system will not display the notification on API 26 and above.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_app_icon)
                .setColor(AppHelper.instance.getColor(R.color.highlight_color))
                .setContent(contentView)
                .setSound(sound)
                .setPriority(4)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Because the id is fixed, a new post alert replaces the one already shown instead of
        // stacking next to it.
        notificationManager.notify(125, builder.build());
    }

    /**
     * Posts a fixed feedback prompt using the string resource as its body, with no banner image
     * and no push_target extra.
     */
    public void showFeedbackNotification() {
        Context context = ZodiacApp.Companion.getInstance().getApplicationContext();
        if (context == null) return;

        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("enter_from", "PUSH");
        intent.putExtra("push_topic", TopicSubscriber.TopicType.FEEDBACK.name());

        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_feedback);

        int colorWhite = AppHelper.instance.getColor(R.color.white);
        int color60 = AppHelper.instance.getColor(R.color.white_60);

        Bitmap bitmap1 = TextBitmapRenderer.instance.renderSingleLine(
                context.getString(R.string.app_name), 11f, colorWhite, FontManager.FontStyle.MEDIUM
        );
        contentView.setImageViewBitmap(R.id.notification_app, bitmap1);

        String date = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        Bitmap bitmap2 = TextBitmapRenderer.instance.renderSingleLine(
                date, 11f, color60, FontManager.FontStyle.MEDIUM
        );
        contentView.setImageViewBitmap(R.id.notification_time, bitmap2);

        // The body is limited to three quarters of the inset width; for example, (1080 - 120) * 3
        // / 4 = 720 px, which leaves room beside the text in this layout.
        Bitmap bitmap3 = TextBitmapRenderer.instance.renderWrappedText(
                context.getString(R.string.push_message_feedback_content), 14f, colorWhite,
                FontManager.FontStyle.MEDIUM, (AppHelper.instance.getScreenWidth() - margin * 4) * 3 / 4, 2
        );
        contentView.setImageViewBitmap(R.id.notification_content, bitmap3);

        // A separate request code and notify id (340) keep this type independent of the other
        // notification types.
        int requestId = 9340;
        int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestId, intent, flag);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String channelId = "notify_channel_feedback";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_app_icon)
                .setColor(AppHelper.instance.getColor(R.color.highlight_color))
                .setContent(contentView)
                .setSound(sound)
                .setPriority(4)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(340, builder.build());
    }

    /**
     * Comment-like alert; it shares the notification_comment_message layout with reply,
     * photo-comment and photo-like. Each of the four supplies its own background and icon
     * drawables and its own body string.
     */
    public void showCommentLikeNotification() {
        Context context = ZodiacApp.Companion.getInstance().getApplicationContext();
        if (context == null) return;

        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("enter_from", "PUSH");
        intent.putExtra("push_topic", TopicSubscriber.TopicType.COMMENT_LIKE.name());

        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_comment_message);
        // The background and icon come from static drawables set as resources, so no bitmap work
        // is needed for them.
        contentView.setImageViewResource(R.id.notification_background, R.drawable.notification_message_like_bg);
        contentView.setImageViewResource(R.id.notification_banner, R.drawable.notification_message_like_icon);

        int colorWhite = AppHelper.instance.getColor(R.color.white);
        int color60 = AppHelper.instance.getColor(R.color.white_60);

        Bitmap bitmap1 = TextBitmapRenderer.instance.renderSingleLine(
                context.getString(R.string.app_name), 11f, colorWhite, FontManager.FontStyle.MEDIUM
        );
        contentView.setImageViewBitmap(R.id.notification_app, bitmap1);

        String date = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        Bitmap bitmap2 = TextBitmapRenderer.instance.renderSingleLine(
                date, 11f, color60, FontManager.FontStyle.MEDIUM
        );
        contentView.setImageViewBitmap(R.id.notification_time, bitmap2);

        // Same three-quarter width as the feedback body, so the text stays clear of the icon slot.
        Bitmap bitmap3 = TextBitmapRenderer.instance.renderWrappedText(
                context.getString(R.string.push_message_comment_like_content), 14f, colorWhite,
                FontManager.FontStyle.MEDIUM, (AppHelper.instance.getScreenWidth() - margin * 4) * 3 / 4, 2
        );
        contentView.setImageViewBitmap(R.id.notification_content, bitmap3);

        // The request code and notify id (335) differ from the other three types that use the same
        // layout, so each appears as a separate notification.
        int requestId = 9335;
        int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestId, intent, flag);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String channelId = "notify_channel_comment_like";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_app_icon)
                .setColor(AppHelper.instance.getColor(R.color.highlight_color))
                .setContent(contentView)
                .setSound(sound)
                .setPriority(4)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(335, builder.build());
    }

    /**
     * Comment-reply alert, built exactly like the like variant except for the reply drawables,
     * body string, topic and ids.
     */
    public void showCommentReplyNotification() {
        Context context = ZodiacApp.Companion.getInstance().getApplicationContext();
        if (context == null) return;

        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("enter_from", "PUSH");
        intent.putExtra("push_topic", TopicSubscriber.TopicType.COMMENT_REPLY.name());

        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_comment_message);
        // These reply background and icon drawables are also used by showPhotoCommentNotification.
        contentView.setImageViewResource(R.id.notification_background, R.drawable.notification_message_reply_bg);
        contentView.setImageViewResource(R.id.notification_banner, R.drawable.notification_message_reply_icon);

        int colorWhite = AppHelper.instance.getColor(R.color.white);
        int color60 = AppHelper.instance.getColor(R.color.white_60);

        Bitmap bitmap1 = TextBitmapRenderer.instance.renderSingleLine(
                context.getString(R.string.app_name), 11f, colorWhite, FontManager.FontStyle.MEDIUM
        );
        contentView.setImageViewBitmap(R.id.notification_app, bitmap1);

        String date = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        Bitmap bitmap2 = TextBitmapRenderer.instance.renderSingleLine(
                date, 11f, color60, FontManager.FontStyle.MEDIUM
        );
        contentView.setImageViewBitmap(R.id.notification_time, bitmap2);

        Bitmap bitmap3 = TextBitmapRenderer.instance.renderWrappedText(
                context.getString(R.string.push_message_comment_reply_content), 14f, colorWhite,
                FontManager.FontStyle.MEDIUM, (AppHelper.instance.getScreenWidth() - margin * 4) * 3 / 4, 2
        );
        contentView.setImageViewBitmap(R.id.notification_content, bitmap3);

        // Request code 9325 and notify id 325 are specific to comment replies.
        int requestId = 9325;
        int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestId, intent, flag);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String channelId = "notify_channel_comment_reply";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_app_icon)
                .setColor(AppHelper.instance.getColor(R.color.highlight_color))
                .setContent(contentView)
                .setSound(sound)
                .setPriority(4)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(325, builder.build());
    }

    /**
     * Photo-comment alert. It reuses the reply background and icon but has its own body string,
     * channel and ids.
     */
    public void showPhotoCommentNotification() {
        Context context = ZodiacApp.Companion.getInstance().getApplicationContext();
        if (context == null) return;

        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("enter_from", "PUSH");
        intent.putExtra("push_topic", TopicSubscriber.TopicType.PHOTO_COMMENT.name());

        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_comment_message);
        contentView.setImageViewResource(R.id.notification_background, R.drawable.notification_message_reply_bg);
        contentView.setImageViewResource(R.id.notification_banner, R.drawable.notification_message_reply_icon);

        int colorWhite = AppHelper.instance.getColor(R.color.white);
        int color60 = AppHelper.instance.getColor(R.color.white_60);

        Bitmap bitmap1 = TextBitmapRenderer.instance.renderSingleLine(
                context.getString(R.string.app_name), 11f, colorWhite, FontManager.FontStyle.MEDIUM
        );
        contentView.setImageViewBitmap(R.id.notification_app, bitmap1);

        String date = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        Bitmap bitmap2 = TextBitmapRenderer.instance.renderSingleLine(
                date, 11f, color60, FontManager.FontStyle.MEDIUM
        );
        contentView.setImageViewBitmap(R.id.notification_time, bitmap2);

        Bitmap bitmap3 = TextBitmapRenderer.instance.renderWrappedText(
                context.getString(R.string.push_message_photo_comment_content), 14f, colorWhite,
                FontManager.FontStyle.MEDIUM, (AppHelper.instance.getScreenWidth() - margin * 4) * 3 / 4, 2
        );
        contentView.setImageViewBitmap(R.id.notification_content, bitmap3);

        // Request code 9420 and notify id 420 are specific to photo comments.
        int requestId = 9420;
        int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestId, intent, flag);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String channelId = "notify_channel_photo_comment";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_app_icon)
                .setColor(AppHelper.instance.getColor(R.color.highlight_color))
                .setContent(contentView)
                .setSound(sound)
                .setPriority(4)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(420, builder.build());
    }

    /**
     * Photo-like alert. It reuses the like background and icon from the comment-like variant.
     */
    public void showPhotoLikeNotification() {
        Context context = ZodiacApp.Companion.getInstance().getApplicationContext();
        if (context == null) return;

        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("enter_from", "PUSH");
        intent.putExtra("push_topic", TopicSubscriber.TopicType.PHOTO_LIKE.name());

        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_comment_message);
        contentView.setImageViewResource(R.id.notification_background, R.drawable.notification_message_like_bg);
        contentView.setImageViewResource(R.id.notification_banner, R.drawable.notification_message_like_icon);

        int colorWhite = AppHelper.instance.getColor(R.color.white);
        int color60 = AppHelper.instance.getColor(R.color.white_60);

        Bitmap bitmap1 = TextBitmapRenderer.instance.renderSingleLine(
                context.getString(R.string.app_name), 11f, colorWhite, FontManager.FontStyle.MEDIUM
        );
        contentView.setImageViewBitmap(R.id.notification_app, bitmap1);

        String date = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        Bitmap bitmap2 = TextBitmapRenderer.instance.renderSingleLine(
                date, 11f, color60, FontManager.FontStyle.MEDIUM
        );
        contentView.setImageViewBitmap(R.id.notification_time, bitmap2);

        Bitmap bitmap3 = TextBitmapRenderer.instance.renderWrappedText(
                context.getString(R.string.push_message_photo_like_content), 14f, colorWhite,
                FontManager.FontStyle.MEDIUM, (AppHelper.instance.getScreenWidth() - margin * 4) * 3 / 4, 2
        );
        contentView.setImageViewBitmap(R.id.notification_content, bitmap3);

        // Request code 9430 and notify id 430 are specific to photo likes.
        int requestId = 9430;
        int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestId, intent, flag);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String channelId = "notify_channel_photo_like";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_app_icon)
                .setColor(AppHelper.instance.getColor(R.color.highlight_color))
                .setContent(contentView)
                .setSound(sound)
                .setPriority(4)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(430, builder.build());
    }

    /**
     * Selects one of the styles for the daily horoscope notification. Weekly and monthly
     * notifications ignore it.
     */
    public enum HoroscopeType {
        TYPE_A, TYPE_B, TYPE_C, TYPE_D, TYPE_E
    }

    public HoroscopeType getHoroscopeType() {
        // Returns TYPE_E on every call, so daily horoscope notifications use the TYPE_E look: the
        // notification_today background, dark text, and coloured icon and dot.
        return HoroscopeType.TYPE_E;
    }

    /**
     * Posts a horoscope notification whose look and date label depend on alertId: WEEK, MONTH, or
     * anything else, which is treated as daily. The period is tested in several separate switches,
     * one for each visual attribute, so adding a period means adding a case to each of them.
     */
    public void showHoroscopeNotification(String alertId, String content) {
        Context context = ZodiacApp.Companion.getInstance().getApplicationContext();
        if (context == null) return;
        // Only content is checked here; alertId is used unchecked below, both as push_target and
        // as the period key.
        if (TextUtils.isEmpty(content)) return;

        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("enter_from", "PUSH");
        intent.putExtra("push_topic", TopicSubscriber.TopicType.HOROSCOPE.name());
        intent.putExtra("push_target", alertId);

        HoroscopeType type = getHoroscopeType();

        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_horoscope);

        // Locale.ROOT keeps the uppercasing independent of the device language, so for example
        // "week" always matches the WEEK case.
        String period = alertId.toUpperCase(Locale.ROOT);

        int bg;
        // WEEK and MONTH each have one fixed background. Every other period picks a daily
        // background by type, and TYPE_E falls to the default notification_today.
        switch (period) {
            case "WEEK":
                bg = R.drawable.notification_week;
                break;
            case "MONTH":
                bg = R.drawable.notification_month;
                break;
            default:
                switch (type) {
                    case TYPE_A:
                        bg = R.drawable.notification_today_bg_type_a;
                        break;
                    case TYPE_B:
                        bg = R.drawable.notification_today_bg_type_b;
                        break;
                    case TYPE_C:
                        bg = R.drawable.notification_today_bg_type_c;
                        break;
                    case TYPE_D:
                        bg = R.drawable.notification_today_bg_type_d;
                        break;
                    default:
                        bg = R.drawable.notification_today;
                        break;
                }
                break;
        }
        contentView.setImageViewResource(R.id.notification_background, bg);

        int iconVisibility;
        // The banner icon is hidden for week, month and TYPE_E daily notifications, and shown only
        // for daily types A to D.
        switch (period) {
            case "WEEK":
            case "MONTH":
                iconVisibility = View.GONE;
                break;
            default:
                iconVisibility = type == HoroscopeType.TYPE_E ? View.GONE : View.VISIBLE;
                break;
        }
        contentView.setViewVisibility(R.id.notification_banner, iconVisibility);

        int colorApp;
        // The app name is drawn in white on the week and month art, and in purple08 on the TYPE_E
        // daily background.
        switch (period) {
            case "WEEK":
            case "MONTH":
                colorApp = AppHelper.instance.getColor(R.color.white);
                break;
            default:
                colorApp = type == HoroscopeType.TYPE_E
                        ? AppHelper.instance.getColor(R.color.purple08)
                        : AppHelper.instance.getColor(R.color.white);
                break;
        }
        Bitmap bitmap1 = TextBitmapRenderer.instance.renderSingleLine(
                context.getString(R.string.app_name), 11f, colorApp, FontManager.FontStyle.MEDIUM
        );
        contentView.setImageViewBitmap(R.id.notification_app, bitmap1);

        boolean coloredIcons;
        // Only a TYPE_E daily notification shows the coloured icon and dot; every other case shows
        // the white pair. Exactly one of each pair is visible at a time.
        switch (period) {
            case "WEEK":
            case "MONTH":
                coloredIcons = false;
                break;
            default:
                coloredIcons = type == HoroscopeType.TYPE_E;
                break;
        }
        if (coloredIcons) {
            contentView.setViewVisibility(R.id.notification_icon_color, View.VISIBLE);
            contentView.setViewVisibility(R.id.notification_icon_white, View.GONE);
            contentView.setViewVisibility(R.id.notification_dot_color, View.VISIBLE);
            contentView.setViewVisibility(R.id.notification_dot_white, View.GONE);
        } else {
            contentView.setViewVisibility(R.id.notification_icon_color, View.GONE);
            contentView.setViewVisibility(R.id.notification_icon_white, View.VISIBLE);
            contentView.setViewVisibility(R.id.notification_dot_color, View.GONE);
            contentView.setViewVisibility(R.id.notification_dot_white, View.VISIBLE);
        }

        String date = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        int colorTime;
        // The time follows the same split: white_60 on week, month and daily types A to D, and
        // black_40 on the TYPE_E daily background.
        switch (period) {
            case "WEEK":
            case "MONTH":
                colorTime = AppHelper.instance.getColor(R.color.white_60);
                break;
            default:
                colorTime = type == HoroscopeType.TYPE_E
                        ? AppHelper.instance.getColor(R.color.black_40)
                        : AppHelper.instance.getColor(R.color.white_60);
                break;
        }
        Bitmap bitmap2 = TextBitmapRenderer.instance.renderSingleLine(
                date, 11f, colorTime, FontManager.FontStyle.MEDIUM
        );
        contentView.setImageViewBitmap(R.id.notification_time, bitmap2);

        String info;
        // Builds the date label that is prefixed to the content. Week shows a Monday-to-Sunday
        // range, month shows the full month name, and daily shows today as a month abbreviation, a
        // dot and a two-digit day.
        switch (period) {
            case "WEEK": {
                // Range of the current week, Monday to Sunday
                Calendar calendar = Calendar.getInstance();
                // Midnight is set first so the Monday and Sunday instants are clean day starts.
                // Only the formatted month and day are used.
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.clear(Calendar.MINUTE);
                calendar.clear(Calendar.SECOND);
                calendar.clear(Calendar.MILLISECOND);
                // The first day of the week has to be set before DAY_OF_WEEK is changed, so
                // Calendar treats the current week as running from Monday. On a Wednesday, for
                // example, this moves back two days to Monday.
                calendar.setFirstDayOfWeek(Calendar.MONDAY);
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                String monday =
                        new SimpleDateFormat("MMM.dd", Locale.getDefault()).format(calendar.getTime());
                // Within that same Monday-based week, Sunday is six days after Monday; on a
                // Wednesday this moves four days ahead.
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                String sunday =
                        new SimpleDateFormat("MMM.dd", Locale.getDefault()).format(calendar.getTime());
                info = monday + " ~ " + sunday;
                break;
            }
            case "MONTH":
                // MMMM gives the full month name in the device locale.
                info = new SimpleDateFormat("MMMM", Locale.getDefault()).format(new Date());
                break;
            default:
                info = new SimpleDateFormat("MMM.dd", Locale.getDefault()).format(new Date());
                break;
        }

        int colorContent;
        // The content colour follows the same rule as the app name: black only on the TYPE_E daily
        // background, and white otherwise.
        switch (period) {
            case "WEEK":
            case "MONTH":
                colorContent = AppHelper.instance.getColor(R.color.white);
                break;
            default:
                colorContent = type == HoroscopeType.TYPE_E
                        ? AppHelper.instance.getColor(R.color.black)
                        : AppHelper.instance.getColor(R.color.white);
                break;
        }
        int contentWidth;
        // Week, month and TYPE_E daily use the full inset width. Daily types A to D leave room for
        // the visible icon: on a 1080 px screen with a 30 px margin, 1080 * 253 / 360 = 759, minus
        // 90 = 669 px.
        switch (period) {
            case "WEEK":
            case "MONTH":
                contentWidth = AppHelper.instance.getScreenWidth() - margin * 4;
                break;
            default:
                contentWidth = type == HoroscopeType.TYPE_E
                        ? AppHelper.instance.getScreenWidth() - margin * 4
                        : (AppHelper.instance.getScreenWidth() * 253 / 360) - margin * 3;
                break;
        }
        // The date label and content are joined, for example into "label: text", and drawn at size
        // 13 in MEDIUM_BOLD with 0.03 em letter spacing. The text is limited to two lines and
        // ellipsized.
        Bitmap bitmap3 = TextBitmapRenderer.instance.renderWrappedText(
                info + ": " + content, 13f, colorContent, FontManager.FontStyle.MEDIUM_BOLD,
                contentWidth, 2, 0.03f
        );
        contentView.setImageViewBitmap(R.id.notification_content, bitmap3);

        // Request code 9118 and notify id 118 make each new horoscope notification replace the one
        // already shown.
        int requestId = 9118;
        int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestId, intent, flag);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String channelId = "notify_channel_horoscope";
        // Unlike the other builders, this one sets no priority, so before API 26 it uses the
        // builder's default priority; on API 26 and above, the channel's importance applies.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_app_icon)
                .setColor(AppHelper.instance.getColor(R.color.highlight_color))
                .setContent(contentView)
                .setAutoCancel(true)
                .setSound(sound)
                .setContentIntent(pendingIntent);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(118, builder.build());
    }

    /**
     * Registers the eight channels that the show methods post to, each with high importance and
     * badges enabled. It is a no-op below API 26, where channels do not exist, and should run
     * before any notification is posted.
     */
    public void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // If the system service cannot be obtained, the method returns quietly and creates no
        // channels.
        if (notificationManager == null) return;

        // Each channel is created only when it is missing, so an existing channel keeps its
        // current name even if the string resource later resolves to different text. The ids here
        // must match the channelId strings used in the show methods.
        if (notificationManager.getNotificationChannel("notify_channel_horoscope") == null) {
            String name = context.getString(R.string.notify_channel_horoscope);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("notify_channel_horoscope", name, importance);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }

        if (notificationManager.getNotificationChannel("notify_channel_post") == null) {
            String name = context.getString(R.string.notify_channel_post);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("notify_channel_post", name, importance);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }

        // The poll channel backs showPollNotification.
        if (notificationManager.getNotificationChannel("notify_channel_poll") == null) {
            String name = context.getString(R.string.notify_channel_poll);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("notify_channel_poll", name, importance);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }

        if (notificationManager.getNotificationChannel("notify_channel_comment_reply") == null) {
            String name = context.getString(R.string.notify_channel_comment_reply);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("notify_channel_comment_reply", name, importance);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }

        if (notificationManager.getNotificationChannel("notify_channel_comment_like") == null) {
            String name = context.getString(R.string.notify_channel_comment_like);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("notify_channel_comment_like", name, importance);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }

        if (notificationManager.getNotificationChannel("notify_channel_photo_comment") == null) {
            String name = context.getString(R.string.notify_channel_photo_comment);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("notify_channel_photo_comment", name, importance);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }

        if (notificationManager.getNotificationChannel("notify_channel_photo_like") == null) {
            String name = context.getString(R.string.notify_channel_photo_like);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("notify_channel_photo_like", name, importance);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }

        if (notificationManager.getNotificationChannel("notify_channel_feedback") == null) {
            String name = context.getString(R.string.notify_channel_feedback);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("notify_channel_feedback", name, importance);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Posts a poll alert with a fixed body string and a 16:9 banner loaded through Glide. It
     * follows the same path as showPostNotification, including the blocking image load and the
     * drawable fallback.
     */
    public void showPollNotification(String alertId, String image) {
        Context context = ZodiacApp.Companion.getInstance().getApplicationContext();
        if (context == null) return;
        // Only alertId is required; it travels to the launch screen as push_target.
        if (TextUtils.isEmpty(alertId)) return;

        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("enter_from", "PUSH");
        intent.putExtra("push_topic", TopicSubscriber.TopicType.POLL.name());
        intent.putExtra("push_target", alertId);

        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_poll);

        int colorWhite = AppHelper.instance.getColor(R.color.white);
        int color60 = AppHelper.instance.getColor(R.color.white_60);

        Bitmap bitmap1 = TextBitmapRenderer.instance.renderSingleLine(
                context.getString(R.string.app_name), 11f, colorWhite, FontManager.FontStyle.MEDIUM
        );
        contentView.setImageViewBitmap(R.id.notification_app, bitmap1);

        String date = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        Bitmap bitmap2 = TextBitmapRenderer.instance.renderSingleLine(
                date, 11f, color60, FontManager.FontStyle.MEDIUM
        );
        contentView.setImageViewBitmap(R.id.notification_time, bitmap2);

        // The body uses the full inset width and at most two lines, like the post body.
        Bitmap bitmap3 = TextBitmapRenderer.instance.renderWrappedText(
                context.getString(R.string.poll_push_content), 14f, colorWhite, FontManager.FontStyle.MEDIUM,
                AppHelper.instance.getScreenWidth() - margin * 4, 2
        );
        contentView.setImageViewBitmap(R.id.notification_content, bitmap3);

        int expectWidth = AppHelper.instance.getScreenWidth() - margin * 4;
        // The banner size is the same as the post banner: the inset width by nine sixteenths of
        // it.
        int expectHeight = expectWidth * 9 / 16;

        Bitmap bitmap4;
        try {
            String url = AppConfig.INSTANCE.getImageUrl() + image;
            // get() blocks until Glide finishes. Any failure falls back to notification_default,
            // so the banner slot is never left empty.
            bitmap4 = GlideApp.with(context)
                    .asBitmap()
                    .load(url)
                    .submit(expectWidth, expectHeight)
                    .get();
        } catch (Exception e) {
            Resources assetManager = context.getResources();
            bitmap4 = BitmapFactory.decodeResource(assetManager, R.drawable.notification_default);
        }
        contentView.setImageViewBitmap(R.id.notification_banner, bitmap4);

        // Request code 9135 and notify id 135 are specific to polls, so a new poll replaces the
        // previous one.
        int requestId = 9135;
        int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestId, intent, flag);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String channelId = "notify_channel_poll";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_app_icon)
                .setColor(AppHelper.instance.getColor(R.color.highlight_color))
                .setContent(contentView)
                .setSound(sound)
                .setPriority(4)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(135, builder.build());
    }
}
