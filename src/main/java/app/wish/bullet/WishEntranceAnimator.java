/*
 * Builds the decorative pictures and text block of a wish entrance page for one wish type, and
 * animates them when the page slides vertically in or out. The constructor turns the specs from
 * buildPictures into transparent ImageViews inside container, keyed by their PictureSpec, and adds
 * a WishEntranceText above them. slide picks one of four builders (in or out, up or down). Each
 * builder returns a set of ValueAnimators, which slide loads into pictureAnimator and starts.
 * After an IN slide finishes, textAnimator is started. distance, the page height, is the unit
 * every vertical slide moves by, and the text offset and resumed picture moves are measured
 * against it.
 */
package app.wish.bullet;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.analytics.AnalyticsLogger;
import app.analytics.AnimatorQueue;
import app.analytics.AppHelper;
import app.analytics.ModuleImages;

import com.mivelor.zodiac.R;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Builds and plays the picture and text animations of the wish entrance page for one wish type.
 */
public final class WishEntranceAnimator {

    /**
     * Parent that receives every picture view and the text block; reset removes all of them from
     * it.
     */
    public final ViewGroup container;
    /**
     * Display density, used by buildPictures to turn dp sizes and offsets into pixels.
     */
    public final float density;
    /**
     * Page height in pixels: one slide step moves each view by this much, and the text block's
     * resting offset is a fraction of it.
     */
    public final float distance;

    /**
     * Added to container after the pictures, so it is drawn on top of them.
     */
    public final WishEntranceText entranceView;
    /**
     * Keeps buildPictures order. Because PictureSpec compares by value, two identical specs would
     * share one entry and one view.
     */
    public final Map<PictureSpec, ImageView> viewsByPicture = new LinkedHashMap<>();

    /**
     * Filled and started by slide with the builder's animators; reset at the start of every slide.
     */
    public final AnimatorQueue pictureAnimator = new AnimatorQueue();
    /**
     * Reset by slide and started from the pictureAnimator completion callback only after an IN
     * slide.
     */
    public final AnimatorQueue textAnimator = new AnimatorQueue();

    public final int wishType;

    /**
     * viewHeight becomes distance, while viewWidth is used only to place pictures. All picture
     * views and the text block are created once here, and later slides only animate these same
     * views.
     */
    public WishEntranceAnimator(ViewGroup container, float viewWidth, float viewHeight, int wishType) {
        Intrinsics.checkNotNullParameter(container, "container");

        this.container = container;
        this.distance = viewHeight;
        this.wishType = wishType;

        Resources r = this.container.getContext().getResources();
        Intrinsics.checkNotNullExpressionValue(r, "container.context.resources");
        density = r.getDisplayMetrics().density;

        Context context = this.container.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "container.context");

        this.entranceView = new WishEntranceText(context, this.wishType);

        Iterator<PictureSpec> iterator = this.buildPictures(this.wishType, viewWidth, viewHeight).iterator();

        while(iterator.hasNext()) {
            PictureSpec pictureSpec = iterator.next();
            Context cxt = this.container.getContext();
            ImageView newView = new ImageView(cxt);
            // Starts transparent so nothing shows until createPictureAnimations sets alpha to 1
            // when an entrance is built.
            newView.setAlpha(0.0F);
            // Loads "<name>.webp" into the view. Whenever ModuleImages invokes the callback, that
            // view is set GONE.
            ModuleImages.INSTANCE.loadImage(pictureSpec.getName() + ".webp", newView, new WishEntranceAnimator.HideViewCallback(newView));
            this.container.addView(newView);
            // Pixel sizes are truncated to whole pixels: 173 dp at density 2.5 is 432.5, so the
            // view is sized 432.
            AppHelper.instance.setSize(newView, (int)pictureSpec.getWidth(), (int)pictureSpec.getHeight());
            this.viewsByPicture.put(pictureSpec, newView);
        }

        this.container.addView(this.entranceView);
    }

    // Stands for Kotlin's default arguments: bit 4 defaults nextEnd to false, bit 8 defaults step to 1.
    public static void slideDefault(WishEntranceAnimator animator, WishEntranceAnimator.SlideType slide, WishEntranceAnimator.Direction direction, boolean nextEnd, int step, int mask, Object marker) {
        animator.slide(slide, direction, (mask & 4) != 0 ? false : nextEnd, (mask & 8) != 0 ? 1 : step);
    }

    // Stands for Kotlin's default arguments: bit 4 defaults step to 1.
    public static ObjectAnimator createTranslateDefault(WishEntranceAnimator animator, View view, WishEntranceAnimator.Direction direction, int step, int mask, Object marker) {
        return animator.createTranslate(view, direction, (mask & 4) != 0 ? 1 : step);
    }

    /**
     * Resets both queues, then detaches every picture view and the text block from container.
     */
    public final void reset() {
        this.pictureAnimator.reset();
        this.textAnimator.reset();
        this.container.removeAllViews();
    }

    /**
     * Returns the picture specs for wish types 1 to 5. Any other type gets an empty set, so no
     * picture views are created. Sizes and offsets are dp values times density, and width and
     * height are the page size, used to start pictures beyond an edge or relative to it. Example:
     * type 1's moon at density 2 is 346 by 348 px, starts at x = 1.5 × width, right of the page,
     * and its first leg ends at width − 198. Each trailing mask picks defaults as the masked
     * PictureSpec constructor shows.
     */
    public final Set<PictureSpec> buildPictures(int wishType, float width, float height) {
        switch(wishType) {
            case 1:
                return SetsKt.setOf(new WishEntranceAnimator.PictureSpec[]{new WishEntranceAnimator.PictureSpec("wishv2_p1_moon", 173.0F * density, 174.0F * density, width * 1.5F, -99.0F * density, width - 99.0F * density, 38.0F * density, (Float)null, 18.0F * density, 0L, 0L, 0L, 0L, false, 16000, (DefaultConstructorMarker)null), new WishEntranceAnimator.PictureSpec("wishv2_p1_star_rose", 180.0F * density, 180.0F * density, -360.0F * density, 228.0F * density, -90.0F * density, (Float)null, (Float)null, 168.0F * density, 0L, 0L, 0L, 0L, false, 16064, (DefaultConstructorMarker)null), new WishEntranceAnimator.PictureSpec("wishv2_p1_star_red", 270.0F * density, 270.0F * density, width + 270.0F * density, height / 2.0F + 78.0F * density, width - 149.0F * density, height / 2.0F + 48.0F * density, (Float)null, height / 2.0F, 0L, 0L, 0L, 0L, false, 16000, (DefaultConstructorMarker)null), new WishEntranceAnimator.PictureSpec("wishv2_p1_meteor_red", 94.0F * density, 116.0F * density, width, 0.0F, -94.0F * density, height - 116.0F * density, (Float)null, (Float)null, 1500L, 0L, 800L, 0L, false, 5504, (DefaultConstructorMarker)null), new WishEntranceAnimator.PictureSpec("wishv2_p1_star_green", 300.0F * density, 300.0F * density, -260.0F * density, height * 1.1F, -150.0F * density, height - 150.0F * density, (Float)null, (Float)null, 0L, 0L, 0L, 0L, false, 16256, (DefaultConstructorMarker)null)});
            case 2:
                return SetsKt.setOf(new WishEntranceAnimator.PictureSpec[]{new WishEntranceAnimator.PictureSpec("wishv2_p2_star_purple", 188.0F * density, 186.0F * density, width + 30.0F * density, height / 2.0F - 50.0F * density, width - 72.0F * density, height / 2.0F, (Float)null, height / 2.0F - 30.0F * density, 0L, 0L, 0L, 0L, false, 16000, (DefaultConstructorMarker)null), new WishEntranceAnimator.PictureSpec("wishv2_p2_meteor_orange", 88.0F * density, 113.0F * density, width, 0.0F, (Float)null, (Float)null, -88.0F * density, height - 120.0F * density, 0L, 1500L, 0L, 0L, false, 6752, (DefaultConstructorMarker)null), new WishEntranceAnimator.PictureSpec("wishv2_p2_horoscope", 300.0F * density, 302.0F * density, -300.0F * density, height * density, -150.0F * density, height - 150.0F * density, (Float)null, (Float)null, 0L, 0L, 0L, 0L, false, 16256, (DefaultConstructorMarker)null), new WishEntranceAnimator.PictureSpec("wishv2_p2_meteor_green", 97.0F * density, 125.0F * density, width, 0.0F, (Float)null, (Float)null, -97.0F * density, height - 125.0F * density, 0L, 1400L, 0L, 500L, false, 2656, (DefaultConstructorMarker)null), new WishEntranceAnimator.PictureSpec("wishv2_p2_airship", 199.0F * density, 200.0F * density, -199.0F * density, height / 2.0F, 60.0F * density, 40.0F * density, 80.0F * density, 20.0F * density, 0L, 0L, 0L, 0L, false, 15872, (DefaultConstructorMarker)null), new WishEntranceAnimator.PictureSpec("wishv2_p2_astronaut", 200.0F * density, 167.0F * density, width / 2.0F, height, width - 220.0F * density, height - 230.0F * density, width - 240.0F * density, height - 260.0F * density, 0L, 0L, 0L, 0L, false, 15872, (DefaultConstructorMarker)null)});
            case 3:
                return SetsKt.setOf(new WishEntranceAnimator.PictureSpec[]{new WishEntranceAnimator.PictureSpec("wishv2_p3_cloud_1", 280.0F * density, 189.0F * density, width + 100.0F * density, 140.0F * density, width - 100.0F * density, (Float)null, width - 120.0F * density, (Float)null, 0L, 0L, 0L, 0L, false, 16192, (DefaultConstructorMarker)null), new WishEntranceAnimator.PictureSpec("wishv2_p3_cloud_2", 273.0F * density, 191.0F * density, -273.0F * density, height - 210.0F * density, -160.0F * density, (Float)null, -130.0F * density, (Float)null, 0L, 0L, 0L, 0L, false, 16192, (DefaultConstructorMarker)null), new WishEntranceAnimator.PictureSpec("wishv2_p3_rocket", 205.0F * density, 230.0F * density, -274.0F * density, height - 307.0F * density, width - 314.0F * density, 30.0F * density, width - 295.0F * density, 10.0F * density, 0L, 0L, 0L, 0L, false, 15872, (DefaultConstructorMarker)null), new WishEntranceAnimator.PictureSpec("wishv2_p3_airoplane", 300.0F * density, 140.0F * density, width, height - 121.0F * density, width - 286.0F * density, height - 142.0F * density, width - 320.0F * density, height - 146.0F * density, 700L, 0L, 1000L, 0L, false, 13312, (DefaultConstructorMarker)null), new WishEntranceAnimator.PictureSpec("wishv2_p3_cloud_3", 223.0F * density, 174.0F * density, width + 110.0F * density, height - 110.0F * density, width - 120.0F * density, (Float)null, width - 135.0F * density, (Float)null, 0L, 0L, 300L, 0L, false, 14144, (DefaultConstructorMarker)null)});
            case 4:
                return SetsKt.setOf(new WishEntranceAnimator.PictureSpec[]{new WishEntranceAnimator.PictureSpec("wishv2_p4_cloud_1", 273.0F * density, 190.0F * density, -273.0F * density, 100.0F * density, -150.0F * density, (Float)null, -120.0F * density, (Float)null, 0L, 0L, 0L, 0L, false, 16192, (DefaultConstructorMarker)null), new WishEntranceAnimator.PictureSpec("wishv2_p4_cloud_2", 266.0F * density, 184.0F * density, width, height - 214.0F * density, width - 100.0F * density, (Float)null, width - 120.0F * density, (Float)null, 0L, 0L, 0L, 0L, false, 16192, (DefaultConstructorMarker)null), new WishEntranceAnimator.PictureSpec("wishv2_p4_moon", 187.0F * density, 212.0F * density, width, 150.0F * density, width - 220.0F * density, 90.0F * density, (Float)null, 70.0F * density, 0L, 0L, 0L, 0L, false, 16000, (DefaultConstructorMarker)null), new WishEntranceAnimator.PictureSpec("wishv2_p4_airball", 337.0F * density, 417.0F * density, width - 280.0F * density, height + 20.0F * density, (Float)null, height - 130.0F * density, (Float)null, height - 160.0F * density, 0L, 0L, 0L, 0L, false, 16032, (DefaultConstructorMarker)null)});
            case 5:
                return SetsKt.setOf(new WishEntranceAnimator.PictureSpec[]{new WishEntranceAnimator.PictureSpec("wishv2_p5_cloud_1", 74.0F * density, 28.0F * density, width, height / 2.0F + 80.0F * density, width - 110.0F * density, (Float)null, width - 130.0F * density, (Float)null, 0L, 0L, 450L, 0L, false, 14144, (DefaultConstructorMarker)null), new WishEntranceAnimator.PictureSpec("wishv2_p5_cloud_2", 147.0F * density, 56.0F * density, 0.0F - 147.0F * density, height / 2.0F + 110.0F * density, 50.0F * density, (Float)null, 70.0F * density, (Float)null, 0L, 0L, 450L, 0L, false, 14144, (DefaultConstructorMarker)null), new WishEntranceAnimator.PictureSpec("wishv2_p5_cloud_3", 50.0F * density, 16.0F * density, width, height / 2.0F + 150.0F * density, width - 50.0F * density, (Float)null, width - 70.0F * density, (Float)null, 0L, 0L, 450L, 0L, false, 14144, (DefaultConstructorMarker)null), new WishEntranceAnimator.PictureSpec("wishv2_p5_cloud_4", 74.0F * density, 28.0F * density, width, height / 2.0F + 170.0F * density, width - 120.0F * density, (Float)null, width - 140.0F * density, (Float)null, 0L, 0L, 450L, 0L, false, 14144, (DefaultConstructorMarker)null), new WishEntranceAnimator.PictureSpec("wishv2_p5_cloud_5", 70.0F * density, 27.0F * density, -70.0F * density, height / 2.0F + 170.0F * density, 30.0F * density, (Float)null, 45.0F * density, (Float)null, 0L, 0L, 450L, 0L, false, 14144, (DefaultConstructorMarker)null), new WishEntranceAnimator.PictureSpec("wishv2_p5_cloud_6", 257.0F * density, 187.0F * density, -257.0F * density, 30.0F * density, -80.0F * density, (Float)null, -100.0F * density, (Float)null, 0L, 0L, 0L, 0L, false, 16192, (DefaultConstructorMarker)null)});
            // Unknown wish types get no pictures; only the text block is shown.
            default:
                return SetsKt.emptySet();
        }
    }

    /**
     * Places the text block at a type-specific fraction of distance and returns a fade from 0 to
     * 1. Example: type 4 with distance 2000 gives translationY 834.375. Any type outside 1 to 5
     * keeps offset 0.
     */
    public final ObjectAnimator createTextEntrance() {
        // Alpha and offset are applied at once when this is called, not when the animator starts,
        // so the text is hidden and repositioned immediately.
        entranceView.setAlpha(0.0F);
        float transY = 0.0F;
        switch(wishType) {
            case 1:
                transY = 0.340625F;
                break;
            case 2:
                transY = 0.35F;
                break;
            case 3:
                transY = 0.3515625F;
                break;
            case 4:
                transY = 0.4171875F;
                break;
            case 5:
                transY = 0.403125F;
        }

        entranceView.setTranslationY(distance * transY);
        ObjectAnimator animator = ObjectAnimator.ofFloat(entranceView, "alpha", new float[]{0.0F, 1.0F});
        Intrinsics.checkNotNullExpressionValue(animator, "animator");
        animator.setDuration(1080L);
        // The 360 ms delay equals createTranslate's duration, so when played beside a slide the
        // fade begins as the slide ends.
        animator.setStartDelay(360L);
        return animator;
    }

    /**
     * Continues a picture's second leg from where the view will be after a one-page downward
     * slide, instead of replaying its whole entrance. startX/startY is the first-leg end (x2/y2,
     * falling back to x1/y1), and endX/endY is the second-leg end (x3/y3, falling back to the
     * start). Returns an empty set when x2 and y2 are both set and equal the end point. It also
     * returns an empty set when the view already sits at the end.
     */
    public final Set<ValueAnimator> createMoveAnimations(WishEntranceAnimator.PictureSpec pictureSpec, View view) {
        Set<ValueAnimator> animators = new LinkedHashSet<>();
        Float x2 = pictureSpec.getX2();
        float startX = x2 != null ? (float)x2 : pictureSpec.getX1();
        Float y2 = pictureSpec.getY2();
        float startY = y2 != null ? (float)y2 : pictureSpec.getY1();
        Float x3 = pictureSpec.getX3();
        float endX = x3 != null ? (float)x3 : startX;
        Float y3 = pictureSpec.getY3();
        float endY = y3 != null ? (float)y3 : startY;
        // A null x2 or y2 never equals the unboxed end value, so specs without a first-leg target
        // always go on to the position checks.
        if (!Intrinsics.areEqual(endX, pictureSpec.getX2()) || !Intrinsics.areEqual(endY, pictureSpec.getY2())) {
            float translationX = view.getTranslationX();
            // Adds distance because buildInDown pairs this with a translate of one distance
            // downward. The move starts from where that translate leaves the view.
            float translationY = view.getTranslationY() + this.distance;
            // Share of the second move still left, used to scale its duration.
            float fraction = 0.0F;
            // Only X is off: the fraction is measured along X. Example: startX 0, endX 100,
            // translationX 25 gives 0.75, so with duration2 10000 the move runs 7500 ms.
            if (endX != translationX && endY == translationY) {
                fraction = (endX - translationX) / (endX - startX);
            } else if (endX == translationX && endY != translationY) {
                fraction = (endY - translationY) / (endY - startY);
            } else if (endX == translationX || endY == translationY) {
                return animators;
            } else {
                // Both axes differ: the fraction is the remaining straight-line distance over the
                // full leg length. Example: a leg from (0,0) to (30,40) with the view at (15,20)
                // gives 25/50 = 0.5.
                try {
                    float dx = endX - translationX;
                    byte exponent = 2;
                    float remaining = (float)Math.pow(dx, (double)exponent) + (float)Math.pow(endY - translationY, (double)exponent);
                    float totalX = (float)Math.pow(endX - startX, (double)exponent);
                    float totalY = (float)Math.pow(endY - startY, (double)exponent);
                    fraction = (float)Math.sqrt(remaining) / (float)Math.sqrt(totalX + totalY);
                } catch (Exception e) {
                    AnalyticsLogger.INSTANCE.logThrowable(e);
                    fraction = 0.0F;
                }
            }

            String property;
            if (endX != translationX) {
                property = "translationX";
                ObjectAnimator move = ObjectAnimator.ofFloat(view, property, new float[]{translationX, endX});
                // abs keeps the duration non-negative when the view lies past the end, which makes
                // the fraction negative.
                move.setDuration((long)Math.abs(pictureSpec.getDuration2() * fraction));
                // Delayed by createTranslate's 360 ms so the move starts once the downward slide
                // is over.
                move.setStartDelay(360L);
                animators.add(move);
            }

            if (endY != translationY) {
                property = "translationY";
                ObjectAnimator move = ObjectAnimator.ofFloat(view, property, new float[]{translationY, endY});
                move.setDuration((long)Math.abs(pictureSpec.getDuration2() * fraction));
                move.setStartDelay(360L);
                animators.add(move);
            }
        }

        return animators;
    }

    /**
     * Clears both queues, builds the animator set for the requested slide and starts
     * pictureAnimator. IN+UP uses buildInUp, IN+DOWN uses buildInDown(nextEnd), OUT+UP uses
     * buildOutUp(step) and OUT+DOWN uses buildOutDown. nextEnd only affects IN+DOWN. step affects
     * OUT+UP distances and the queue duration.
     */
    public final void slide(final WishEntranceAnimator.SlideType slide, WishEntranceAnimator.Direction direction, boolean nextEnd, int step) {
        Intrinsics.checkNotNullParameter(slide, "slide");
        Intrinsics.checkNotNullParameter(direction, "direction");
        this.pictureAnimator.reset();
        this.textAnimator.reset();
        AnimatorQueue queue;
        Set<ValueAnimator> animators;
        switch(slide) {
            case IN:
                switch(direction) {
                    case UP:
                        queue = this.pictureAnimator;
                        animators = this.buildInUp();
                        break;
                    case DOWN:
                        queue = this.pictureAnimator;
                        animators = this.buildInDown(nextEnd);
                        break;
                    default:
                        // SlideType and Direction have two values each and both arguments are
                        // checked non-null, so these throws guard only against new enum values.
                        throw new NoWhenBranchMatchedException();
                }
                break;
            case OUT:
                switch(direction) {
                    case UP:
                        queue = this.pictureAnimator;
                        animators = this.buildOutUp(step);
                        break;
                    case DOWN:
                        queue = this.pictureAnimator;
                        animators = this.buildOutDown();
                        break;
                    default:
                        throw new NoWhenBranchMatchedException();
                }
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        queue.addAllAnimators(animators);
        // Multi-page jumps give the queue a longer eased duration, growing by 144 ms per extra
        // page. Example: step 3 gives 360 + 2 × 720 / 5 = 648 ms. A step of 1 or less leaves the
        // animators' own durations.
        if (step > 1) {
            pictureAnimator.setDuration(360L + (long)(step - 1) * 720L / (long)5);
            pictureAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        }
        // The completion callback starts textAnimator with its defaults, but only for IN slides.
        pictureAnimator.start(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                if (slide == WishEntranceAnimator.SlideType.IN) {
                    AnimatorQueue.startDefault(WishEntranceAnimator.this.textAnimator, null, 1, null);
                }
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Brings the page back into view from above by moving each picture down one distance. Unless
     * nextEnd, pictures with resume continue their second leg through createMoveAnimations, and
     * the rest replay their full entrance through createPictureAnimations. With nextEnd the text
     * block slides down with the pictures. Otherwise its fade-in is rebuilt by createTextEntrance.
     */
    public final Set<ValueAnimator> buildInDown(boolean nextEnd) {
        Set<ValueAnimator> animators = new LinkedHashSet<>();
        Iterator<Map.Entry<PictureSpec, ImageView>> iterator = this.viewsByPicture.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<PictureSpec, ImageView> entry = iterator.next();
            WishEntranceAnimator.PictureSpec pictureSpec = entry.getKey();
            ImageView view = entry.getValue();
            // Mask 4 selects the default step of 1, one page.
            animators.add(createTranslateDefault(this, view, WishEntranceAnimator.Direction.DOWN, 0, 4, null));
            if (!nextEnd) {
                if (pictureSpec.getResume()) {
                    animators.addAll(createMoveAnimations(pictureSpec, view));
                } else {
                    animators.addAll(this.createPictureAnimations(pictureSpec, view));
                }
            }
        }

        if (nextEnd) {
            animators.add(createTranslateDefault(this, this.entranceView, WishEntranceAnimator.Direction.DOWN, 0, 4, null));
        } else {
            animators.add(this.createTextEntrance());
        }

        return animators;
    }

    /**
     * Moves the text block and every picture down one distance over 360 ms each. No picture runs
     * its own path.
     */
    public final Set<ValueAnimator> buildOutDown() {
        Set<ValueAnimator> animators = new LinkedHashSet<>();
        animators.add(createTranslateDefault(this, this.entranceView, WishEntranceAnimator.Direction.DOWN, 0, 4, null));
        Iterator<Map.Entry<PictureSpec, ImageView>> iterator = this.viewsByPicture.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<PictureSpec, ImageView> entry = iterator.next();
            ImageView view = entry.getValue();
            animators.add(createTranslateDefault(this, view, WishEntranceAnimator.Direction.DOWN, 0, 4, null));
        }

        return animators;
    }

    /**
     * Brings the page in from below: the text fade plus every picture's full entrance.
     * createPictureAnimations moves each view to its x1/y1 right away.
     */
    public final Set<ValueAnimator> buildInUp() {
        Set<ValueAnimator> animators = new LinkedHashSet<>();
        animators.add(this.createTextEntrance());
        Iterator<Map.Entry<PictureSpec, ImageView>> iterator = this.viewsByPicture.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<PictureSpec, ImageView> entry = iterator.next();
            WishEntranceAnimator.PictureSpec pictureSpec = entry.getKey();
            ImageView view = entry.getValue();
            animators.addAll(this.createPictureAnimations(pictureSpec, view));
        }

        return animators;
    }

    /**
     * Moves the text block and every picture up by step × distance. Example: step 2 with distance
     * 1800 shifts each view by −3600.
     */
    public final Set<ValueAnimator> buildOutUp(int step) {
        Set<ValueAnimator> animators = new LinkedHashSet<>();
        animators.add(this.createTranslate(this.entranceView, WishEntranceAnimator.Direction.UP, step));
        Iterator<Map.Entry<PictureSpec, ImageView>> iterator = this.viewsByPicture.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<PictureSpec, ImageView> entry = iterator.next();
            ImageView view = entry.getValue();
            animators.add(this.createTranslate(view, WishEntranceAnimator.Direction.UP, step));
        }

        return animators;
    }

    /**
     * Returns a 360 ms translationY animator that moves the view by distance × step. Both end
     * values are fixed when this is called from the view's current offset. Example: offset −1800,
     * DOWN, step 1, distance 1800 animates from −1800 to 0.
     */
    public final ObjectAnimator createTranslate(View view, WishEntranceAnimator.Direction direction, int step) {
        float y1 = view.getTranslationY();
        float y2 = 0.0F;
        switch(direction) {
            case UP:
                y2 = y1 - this.distance * (float)step;
                break;
            case DOWN:
                y2 = y1 + this.distance * (float)step;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", new float[]{y1, y2});
        Intrinsics.checkNotNullExpressionValue(animator, "animator");
        animator.setDuration(360L);
        return animator;
    }

    /**
     * Replays a picture's entrance from the start. The first leg goes to x2/y2 over duration1
     * after delay1. The second leg goes to x3/y3 over duration2, starting once the first leg ends
     * plus delay2. An axis whose target is null or equal to its start gets no animator. Example:
     * type 3's airplane has duration1 700 and delay1 1000, so its second leg starts at 1700 ms and
     * runs 10000 ms.
     */
    public final Set<ValueAnimator> createPictureAnimations(WishEntranceAnimator.PictureSpec pictureSpec, View view) {
        Set<ValueAnimator> animators = new LinkedHashSet<>();
        // Set at once, so the view jumps to its start point and becomes opaque on this call,
        // before any animator plays.
        view.setTranslationX(pictureSpec.getX1());
        view.setTranslationY(pictureSpec.getY1());
        view.setAlpha(1.0F);
        Float x2 = pictureSpec.getX2();
        float startX = x2 != null ? (float)x2 : pictureSpec.getX1();
        if (startX != pictureSpec.getX1()) {
            ObjectAnimator move = ObjectAnimator.ofFloat(view, "translationX", new float[]{pictureSpec.getX1(), startX});
            move.setDuration(pictureSpec.getDuration1());
            move.setStartDelay(pictureSpec.getDelay1());
            animators.add(move);
        }

        Float y2 = pictureSpec.getY2();
        float startY = y2 != null ? (float)y2 : pictureSpec.getY1();
        if (startY != pictureSpec.getY1()) {
            ObjectAnimator move = ObjectAnimator.ofFloat(view, "translationY", new float[]{pictureSpec.getY1(), startY});
            move.setDuration(pictureSpec.getDuration1());
            move.setStartDelay(pictureSpec.getDelay1());
            animators.add(move);
        }

        Float x3 = pictureSpec.getX3();
        float endX = x3 != null ? (float)x3 : startX;
        if (endX != startX) {
            ObjectAnimator x2MoveAnimator = ObjectAnimator.ofFloat(view, "translationX", new float[]{startX, endX});
            x2MoveAnimator.setDuration(pictureSpec.getDuration2());
            // Start delay stacks first-leg delay and length plus the gap, so the second leg never
            // overlaps the first.
            x2MoveAnimator.setStartDelay(pictureSpec.getDuration1() + pictureSpec.getDelay1() + pictureSpec.getDelay2());
            animators.add(x2MoveAnimator);
        }

        Float y3 = pictureSpec.getY3();
        float endY = y3 != null ? (float)y3 : startY;
        if (endY != startY) {
            ObjectAnimator y2MoveAnimator = ObjectAnimator.ofFloat(view, "translationY", new float[]{startY, endY});
            y2MoveAnimator.setDuration(pictureSpec.getDuration2());
            y2MoveAnimator.setStartDelay(pictureSpec.getDuration1() + pictureSpec.getDelay1() + pictureSpec.getDelay2());
            animators.add(y2MoveAnimator);
        }

        return animators;
    }

    /**
     * Text block showing a title and a description chosen by wishType index from
     * WishFountainEntrance's arrays. If either array has no entry at that index, getOrNull gives
     * null and the whole block is set GONE. Starts transparent until createTextEntrance fades it
     * in.
     */
    @SuppressLint({"ViewConstructor"})
    public static final class WishEntranceText extends LinearLayout {
        public WishEntranceText(Context context, int wishType) {
            super(context);
            Intrinsics.checkNotNullParameter(context, "context");
            this.setBackgroundColor(AppHelper.instance.getColor(R.color.transparent));
            LayoutInflater inflater = LayoutInflater.from(context);
            // With attachToRoot true the layout is inflated into this LinearLayout and the root is
            // returned, so the lookups below search the inflated children.
            View container = inflater.inflate(R.layout.include_wish_entrance_text, this, true);
            String title = ArraysKt.getOrNull(WishFountainEntrance.Companion.getTitles(), wishType);
            View found;
            if (title != null) {
                found = container.findViewById(R.id.wish_entrance_title);
                Intrinsics.checkNotNullExpressionValue(found, "view.findViewById<TextVi…R.id.wish_entrance_title)");
                TextView titleView = (TextView)found;
                titleView.setText(title);
            } else {
                // GONE hides the entire block, description included, not only the title.
                this.setVisibility(View.GONE);
            }

            String description = ArraysKt.getOrNull(WishFountainEntrance.Companion.getDescriptions(), wishType);
            if (description != null) {
                found = container.findViewById(R.id.wish_entrance_description);
                Intrinsics.checkNotNullExpressionValue(found, "view.findViewById<TextVi…ish_entrance_description)");
                TextView descriptionView = (TextView)found;
                descriptionView.setText(description);
            } else {
                this.setVisibility(View.GONE);
            }

            this.setAlpha(0.0F);
        }
    }

    /**
     * Callback given to ModuleImages.loadImage; invoking it sets its picture view GONE, so the
     * view takes no layout space.
     */
    private static final class HideViewCallback extends Lambda<Unit> implements Function0<Unit> {
        private final ImageView view;

        public void hide() {
            this.view.setVisibility(View.GONE);
        }

        @Override
        public Unit invoke() {
            hide();
            return Unit.INSTANCE;
        }

        HideViewCallback(ImageView view) {
            super(0);
            this.view = view;
        }
    }

    /**
     * UP subtracts distance × step in createTranslate, DOWN adds it.
     */
    public static enum Direction {
        UP,
        DOWN;
    }

    /**
     * IN brings the page into view and starts textAnimator afterwards; OUT moves it away.
     */
    public static enum SlideType {
        IN,
        OUT;
    }

    /**
     * One picture's asset name, pixel size and two-leg path in translation coordinates. x1/y1 is
     * the start, x2/y2 the end of the first leg and x3/y3 the end of the second, where null means
     * that axis stays put. duration1 and delay1 time the first leg, duration2 times the second,
     * and delay2 is the gap between them. resume makes buildInDown continue the second leg instead
     * of replaying the entrance.
     */
    public static final class PictureSpec {
        public final String name;
        public final float width;
        public final float height;
        public final float x1;
        public final float y1;
        public final Float x2;
        public final Float y2;
        public final Float x3;
        public final Float y3;
        public final long duration1;
        public final long duration2;
        public final long delay1;
        public final long delay2;
        public final boolean resume;

        public String toString() {
            return "Picture(name=" + this.name + ", width=" + this.width + ", height=" + this.height + ", x1=" + this.x1 + ", y1=" + this.y1 + ", x2=" + this.x2 + ", y2=" + this.y2 + ", x3=" + this.x3 + ", y3=" + this.y3 + ", duration1=" + this.duration1 + ", duration2=" + this.duration2 + ", delay1=" + this.delay1 + ", delay2=" + this.delay2 + ", resume=" + this.resume + ")";
        }

        /**
         * Folds all 14 fields with the factor 31, null Floats counting as 0, consistent with
         * equals, so equal specs land on the same map key.
         */
        @Override
        public int hashCode() {
            String nameValue = this.name;
            int result = (nameValue != null ? nameValue.hashCode() : 0) * 31 + Float.hashCode(this.width);
            result = result * 31 + Float.hashCode(this.height);
            result = result * 31 + Float.hashCode(this.x1);
            result = result * 31 + Float.hashCode(this.y1);
            Float value = this.x2;
            result = result * 31 + (value != null ? value.hashCode() : 0);
            value = this.y2;
            result = result * 31 + (value != null ? value.hashCode() : 0);
            value = this.x3;
            result = result * 31 + (value != null ? value.hashCode() : 0);
            value = this.y3;
            result = result * 31 + (value != null ? value.hashCode() : 0);
            result = result * 31 + Long.hashCode(this.duration1);
            result = result * 31 + Long.hashCode(this.duration2);
            result = result * 31 + Long.hashCode(this.delay1);
            result = result * 31 + Long.hashCode(this.delay2);
            boolean resumeValue = this.resume;
            int resumeHash = resumeValue ? 1 : 0;
            return result * 31 + resumeHash;
        }

        /**
         * Value equality over every field. Floats go through Float.compare, so NaN equals NaN
         * while 0.0 and −0.0 differ.
         */
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof WishEntranceAnimator.PictureSpec) {
                    WishEntranceAnimator.PictureSpec spec = (WishEntranceAnimator.PictureSpec)other;
                    if (Intrinsics.areEqual(this.name, spec.name) && Float.compare(this.width, spec.width) == 0 && Float.compare(this.height, spec.height) == 0 && Float.compare(this.x1, spec.x1) == 0 && Float.compare(this.y1, spec.y1) == 0 && Intrinsics.areEqual(this.x2, spec.x2) && Intrinsics.areEqual(this.y2, spec.y2) && Intrinsics.areEqual(this.x3, spec.x3) && Intrinsics.areEqual(this.y3, spec.y3) && this.duration1 == spec.duration1 && this.duration2 == spec.duration2 && this.delay1 == spec.delay1 && this.delay2 == spec.delay2 && this.resume == spec.resume) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        }

        /**
         * name must be non-null; every other value is stored as given, with no range checks.
         */
        public PictureSpec(String name, float width, float height, float x1, float y1, Float x2, Float y2, Float x3, Float y3, long duration1, long duration2, long delay1, long delay2, boolean resume) {
            super();
            Intrinsics.checkNotNullParameter(name, "name");
            this.name = name;
            this.width = width;
            this.height = height;
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.x3 = x3;
            this.y3 = y3;
            this.duration1 = duration1;
            this.duration2 = duration2;
            this.delay1 = delay1;
            this.delay2 = delay2;
            this.resume = resume;
        }

        public final String getName() {
            return this.name;
        }

        public final float getWidth() {
            return this.width;
        }

        public final float getHeight() {
            return this.height;
        }

        public final float getX1() {
            return this.x1;
        }

        public final float getY1() {
            return this.y1;
        }

        public final Float getX2() {
            return this.x2;
        }

        public final Float getY2() {
            return this.y2;
        }

        public final Float getX3() {
            return this.x3;
        }

        public final Float getY3() {
            return this.y3;
        }

        public final long getDuration1() {
            return this.duration1;
        }

        public final long getDuration2() {
            return this.duration2;
        }

        public final long getDelay1() {
            return this.delay1;
        }

        public final long getDelay2() {
            return this.delay2;
        }

        public final boolean getResume() {
            return this.resume;
        }

        // Stands for Kotlin's default arguments: each set bit of mask picks the default for its parameter.
        public PictureSpec(String name, float width, float height, float x1, float y1, Float x2, Float y2, Float x3, Float y3, long duration1, long duration2, long delay1, long delay2, boolean resume, int mask, DefaultConstructorMarker marker) {
            // Example: mask 16000 is 0x3E80, setting bits 0x80, 0x200, 0x400, 0x800, 0x1000 and
            // 0x2000. It therefore gives x3 null, duration1 720, duration2 10000, both delays 0
            // and resume true, whatever values were passed for them.
            this(name, width, height, x1, y1, (mask & 0x20) != 0 ? null : x2, (mask & 0x40) != 0 ? null : y2,
                    (mask & 0x80) != 0 ? null : x3, (mask & 0x100) != 0 ? null : y3, (mask & 0x200) != 0 ? 720L : duration1,
                    (mask & 0x400) != 0 ? 10000L : duration2, (mask & 0x800) != 0 ? 0L : delay1, (mask & 0x1000) != 0 ? 0L : delay2,
                    (mask & 0x2000) != 0 ? true : resume);
        }
    }
}
