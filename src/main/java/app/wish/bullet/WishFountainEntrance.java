/*
 * Runs a five-page swipe-through intro over one tall background image, then scrolls on to a final
 * "fountain" screen and reports completion through onDone. The constructor lays out the
 * background, then after a 50 ms delay loads the arrow images, builds one WishEntranceAnimator per
 * page (keys 1 to 5) and shows page 1 in place. Swipes and taps then call advance and retreat,
 * which slide the background by one screen height and slide page content in and out. The shared
 * animating flag and the page counter gate every transition. moveToFountain sets page to 6, which
 * disables all further paging, and ends in finish.
 */
package app.wish.bullet;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import androidx.core.view.GestureDetectorCompat;

import app.analytics.AnalyticsLogger;
import app.analytics.AnimatorQueue;
import app.analytics.AppHelper;
import app.analytics.ModuleImages;
import app.prefs.ModulePrefs;
import app.ui.events.SwipeGestureDetector;

import com.mivelor.zodiac.ZodiacApp;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The root's touch listener handles taps itself without calling performClick, so this suppresses
 * the lint warning about that.
 */
@SuppressLint("ClickableViewAccessibility")
public final class WishFountainEntrance {
    public static final Companion Companion = new Companion(null);
    public static final String[] descriptions;
    public static final String[] titles;
    /**
     * Set true when a transition starts and cleared when its delayed task ends; advance, retreat
     * and moveToFountain do nothing while it is set.
     */
    public boolean animating;
    public final Function0<Unit> onDone;
    public final View root;
    public final float screenHeight;
    public final float screenWidth;
    /**
     * Drives the background's translationY slide; it is reset before each new slide and in finish.
     */
    public final AnimatorQueue slideSet;
    /**
     * Holds the endless arrow pulse; resetting it in hideArrows is what stops the pulse.
     */
    public final AnimatorQueue fadeSet;
    /**
     * Pages 1 to 5 are the intro pages; 6 means the fountain transition has started, and then no
     * key in pages matches, so paging stops.
     */
    public int page;
    /**
     * Filled with keys 1 to 5 by the delayed setup task; it stays empty before that, so paging
     * calls return early until then.
     */
    public final Map<Integer, WishEntranceAnimator> pages;
    public final View background;
    public final ViewGroup foreground;
    public final View arrowLayout;
    public final ImageView arrowLarge;
    public final ImageView arrowSmall;
    public final View skipButton;


    static {

        // The title and description arrays are read once, when the class loads, from the app
        // instance's resources, so that instance must already exist.
        ZodiacApp app = ZodiacApp.Companion.getInstance();
        Resources res = app.getResources();

        String[] instance = res.getStringArray(com.mivelor.zodiac.R.array.wish_fountain_entrance_titles);
        titles = instance;

        String[] array = ZodiacApp.Companion.getInstance().getResources().getStringArray(com.mivelor.zodiac.R.array.wish_fountain_entrance_descriptions);
        descriptions = array;

    }


    public WishFountainEntrance(View root, float screenWidth, float screenHeight, Function0<Unit> done) {
        this.root = root;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.onDone = done;

        View backgroundView = this.root.findViewById(com.mivelor.zodiac.R.id.wish_fountain_entrance_background);
        this.background = backgroundView;

        View foregroundView = this.root.findViewById(com.mivelor.zodiac.R.id.wish_fountain_entrance_foreground);
        this.foreground = (ViewGroup) foregroundView;

        View arrowLayoutView = this.root.findViewById(com.mivelor.zodiac.R.id.wish_fountain_entrance_arrow_layout);
        this.arrowLayout = arrowLayoutView;

        View arrowLargeView = this.root.findViewById(com.mivelor.zodiac.R.id.wish_fountain_entrance_arrow_large);
        this.arrowLarge = (ImageView) arrowLargeView;

        View arrowSmallView = this.root.findViewById(com.mivelor.zodiac.R.id.wish_fountain_entrance_arrow_small);
        this.arrowSmall = (ImageView) arrowSmallView;

        View skipButtonView = this.root.findViewById(com.mivelor.zodiac.R.id.wish_fountain_entrance_skip_button);
        this.skipButton = skipButtonView;

        // Page 1 sits at background translationY 0, and page p sits at (1 - p) times screenHeight.
        this.page = 1;
        this.pages = new LinkedHashMap();
        this.fadeSet = new AnimatorQueue();
        this.slideSet = new AnimatorQueue();

        ModuleImages.INSTANCE.loadBackground("wishv2_full_bg.webp", this.background);
        // Width and offset depend on the screen size passed in, so layout runs right after the
        // image load is requested.
        layoutBackground();

        class SetupTask extends Lambda<Unit> implements Function0<Unit> {
            public final void run() {
                ModuleImages.loadImage$default(ModuleImages.INSTANCE, "wishv2_slide_arrow_large.webp", WishFountainEntrance.this.arrowLarge, null, 4, null);
                ModuleImages.loadImage$default(ModuleImages.INSTANCE, "wishv2_slide_arrow_small.webp", WishFountainEntrance.this.arrowSmall, null, 4, null);
                // Builds animators for pages 1 to 5; keys 0 and 6 stay absent, and the lookups for
                // page - 1 and page - 2 rely on that to get null.
                int index = 1;
                while (index < 6) {
                    WishFountainEntrance.this.pages.put(Integer.valueOf(index), new WishEntranceAnimator(WishFountainEntrance.this.foreground, screenWidth, screenHeight, index));
                    index++;
                }
                // Passing true shows page 1 in place without moving the background; when that
                // finishes, touch handling and the skip button are set up.
                WishFountainEntrance.this.advance(true);
            }

            @Override
            public Unit invoke() {
                run();
                return Unit.INSTANCE;
            }

            SetupTask() {
                super(0);
            }
        }

        // Everything in the setup task, including touch setup through advance(true), runs 50 ms
        // after construction.
        AppHelper.instance.runDelayed(50, new SetupTask());
    }

    public static void advanceDefault(WishFountainEntrance wishFountainEntrance, boolean showCurrent, int mask, Object marker) {
        // Bit 1 of mask means no value was given for showCurrent, which then defaults to false.
        if ((mask & 1) != 0) {
            showCurrent = false;
        }
        wishFountainEntrance.advance(showCurrent);
    }

    // showCurrent == true shows the current page in place; false moves on to the next page.
    public final void advance(boolean showCurrent) {

        WishEntranceAnimator first, second;

        // At page 5 no next page exists, so moving forward becomes the fountain transition.
        if (page == 5 && !animating) {
            moveToFountain();
            return;
        }

        if (page < 6 && !animating) {
            first = pages.get(page);
            if (first == null) {
                return;
            }
            // With showCurrent the same page slides in again; otherwise the next page is the
            // target.
            second = pages.get(showCurrent ? page : page + 1);
            if (second == null) {
                return;
            }
            // Is null on page 1, because key 0 is never filled.
            WishEntranceAnimator third = pages.get(page - 1);
            animating = true;
            hideArrows();
            // Clears any earlier slide so the new background animator is the only one in the
            // queue.
            slideSet.reset();
            if (showCurrent) {
                WishEntranceAnimator.slideDefault(second, WishEntranceAnimator.SlideType.IN, WishEntranceAnimator.Direction.UP, false, 0, 12, null);
            } else {
                View view = background;
                // Moves the background up one screen; for example, from page 2 it goes from
                // -screenHeight to -2 times screenHeight.
                ObjectAnimator ofFloat = ObjectAnimator.ofFloat(view, "translationY", screenHeight * (1 - page), screenHeight * (0 - page));
                slideSet.addAnimator(ofFloat);
                slideSet.setDuration(360L);
                // The next page slides in only after the 360 ms background slide ends, through
                // EntryShowAction.
                slideSet.start(new EntryShowAction(second));
                // The current page and the one before it both leave upward.
                WishEntranceAnimator.slideDefault(first, WishEntranceAnimator.SlideType.OUT, WishEntranceAnimator.Direction.UP, false, 0, 12, null);
                if (third != null) {
                    WishEntranceAnimator.slideDefault(third, WishEntranceAnimator.SlideType.OUT, WishEntranceAnimator.Direction.UP, false, 0, 12, null);
                }
            }

            class AdvanceTask extends Lambda<Unit> implements Function0<Unit> {
                public void run() {
                    // The page counter changes only when this delayed task runs, so during the
                    // transition page still names the old page.
                    if (!showCurrent) {
                        page++;
                    }
                    startArrowPulse();
                    animating = false;
                    // This branch attaches the swipe and tap listener and wires the skip button,
                    // so input starts only after the first page is shown.
                    if (showCurrent) {
                        setupTouch();
                        skipButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View view) {
                                final Map map = MapsKt.mapOf(TuplesKt.to("action", "skip"));
                                AnalyticsLogger.INSTANCE.logEventMap("cta_wish", map);
                                moveToFountain();
                            }
                        });
                        // The skip button is shown or hidden according to the saved preference.
                        if (!ModulePrefs.instance.isWishSkipShown()) {
                            hideView(skipButton);
                        } else {
                            showView(skipButton);
                        }
                    }
                }

                @Override
                public Unit invoke() {
                    run();
                    return Unit.INSTANCE;
                }

                AdvanceTask() {
                    super(0);
                }
            }

            // Input stays locked for 1080 ms, the 360 ms background slide plus 720 ms more, before
            // the page counter and arrows update.
            AppHelper.instance.runDelayed(360 + 720, new AdvanceTask());
        }
    }





    public final void retreat() {
        WishEntranceAnimator animator;
        WishEntranceAnimator next;

        // On page 1, or after the fountain transition (page 6, where no key matches), this does
        // nothing.
        if (page > 1 && !animating) {
            WishEntranceAnimator animator2 = pages.get(Integer.valueOf(page));
            if (animator2 == null) {
                return;
            }
            animator = pages.get(Integer.valueOf(page - 1));
            if (animator == null) {
                return;
            }
            // Is null on page 2, since key 0 is absent.
            next = pages.get(Integer.valueOf(page - 2));
            animating = true;
            hideArrows();
            slideSet.reset();
            View view = background;
            // Moves the background down one screen; for example, from page 3 it goes from -2 times
            // screenHeight to -screenHeight.
            ObjectAnimator ofFloat = ObjectAnimator.ofFloat(view, "translationY", screenHeight * (1 - page), screenHeight * (2 - page));
            slideSet.addAnimator(ofFloat);
            slideSet.setDuration(360L);
            // Unlike advance, no end action is given here, so the pages slide at once instead of
            // waiting for the background.
            AnimatorQueue.startDefault(slideSet, null, 1, null);


            class RetreatTask extends Lambda<Unit> implements Function0<Unit> {
                public void run() {
                    // As in advance, the counter drops only after the 1080 ms wait.
                    page--;
                    startArrowPulse();
                    animating = false;
                }

                @Override
                public Unit invoke() {
                    run();
                    return Unit.INSTANCE;
                }

                RetreatTask() {
                    super(0);
                }
            }
            WishEntranceAnimator.slideDefault(animator2, WishEntranceAnimator.SlideType.OUT, WishEntranceAnimator.Direction.DOWN, false, 0, 12, null);
            WishEntranceAnimator.slideDefault(animator, WishEntranceAnimator.SlideType.IN, WishEntranceAnimator.Direction.DOWN, false, 0, 8, null);
            if (next != null) {
                WishEntranceAnimator.slideDefault(next, WishEntranceAnimator.SlideType.IN, WishEntranceAnimator.Direction.DOWN, true, 0, 8, null);
            }
            AppHelper.instance.runDelayed(360 + 720, new RetreatTask());
        }
    }

    /**
     * Stops the background queue, the arrow queue and every page animator before handing control
     * back through onDone.
     */
    public final void finish() {
        this.fadeSet.reset();
        this.slideSet.reset();
        for (Map.Entry<Integer, WishEntranceAnimator> entry : this.pages.entrySet()) {
            entry.getValue().reset();
        }
        this.onDone.invoke();
    }

    public final void hideView(View view) {
        // GONE: the view also gives up its layout space.
        view.setVisibility(View.GONE);
    }

    /**
     * Resetting fadeSet stops the endless arrow pulse before the layout is hidden.
     */
    public final void hideArrows() {
        fadeSet.reset();
        hideView(arrowLayout);
    }

    public final void moveToFountain() {
        WishEntranceAnimator wishEntranceAnimator;
        // Because page becomes 6 below, pages.get(6) is null, so later calls fail this test and
        // the transition runs only once.
        if (!animating && (wishEntranceAnimator = pages.get(page)) != null) {
            WishEntranceAnimator wishEntranceAnimator2 = pages.get(page - 1);
            // Replaces the swipe listener, so swipes and taps no longer reach advance or retreat.
            // Its onTouch returns false, so events are not consumed.
            root.setOnTouchListener(TouchBlocker.INSTANCE);
            hideView(skipButton);
            hideArrows();
            slideSet.reset();
            View view = background;
            // The background always ends at -5 times screenHeight, the sixth and last screen of
            // the image, whatever the starting page.
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", new float[]{((float) (1 - page)) * screenHeight, ((float) -5) * screenHeight});

            // i is the number of screens left to scroll; for example, page 5 gives 1 and page 1
            // gives 5.
            int i = 6 - page;
            slideSet.addAnimator(animator);
            // The duration grows with distance: page 5 gives 0 + 360 = 360 ms, page 3 gives
            // 2*720/5 + 360 = 648 ms, and page 1 gives 4*720/5 + 360 = 936 ms.
            slideSet.setDuration((((long) (i - 1)) * 720) / ((long) 5) + 360);
            slideSet.setInterpolator(new AccelerateDecelerateInterpolator());

            class FountainTask extends Lambda<Unit> implements Function0<Unit> {
                public void run() {
                    finish();
                }

                @Override
                public Unit invoke() {
                    run();
                    return Unit.INSTANCE;
                }

                FountainTask() {
                    super(0);
                }
            }
            // finish, and with it onDone, runs when the background slide ends.
            slideSet.start(new FountainTask());
            WishEntranceAnimator.slideDefault(wishEntranceAnimator, WishEntranceAnimator.SlideType.OUT, WishEntranceAnimator.Direction.UP, false, i, 4, null);
            if (wishEntranceAnimator2 != null) {
                WishEntranceAnimator.slideDefault(wishEntranceAnimator2, WishEntranceAnimator.SlideType.OUT, WishEntranceAnimator.Direction.UP, false, i, 4, null);
            }
            // Setting this right away, before the animation ends, is what blocks advance and
            // retreat during the transition.
            page = 6;
        }
    }


    // The background keeps a 1440:1920 aspect ratio at screen height and spans six screen heights.
    public final void layoutBackground() {
        // The background spans six screen heights: five intro pages plus the fountain screen.
        float height = 6 * this.screenHeight;
        float scaled = ((float) 1440) * this.screenHeight;
        float baseHeight = ((float) 1920);
        // Width is 1440/1920 = 0.75 of the screen height; for example, 1920 px height gives 1440
        // px width.
        float backgroundWidth = scaled / baseHeight;
        // Centers the image horizontally; with a 1080 px screen and a 1440 px image the offset is
        // -180 px, cropping both sides equally.
        this.background.setTranslationX((this.screenWidth - backgroundWidth) / 2.0f);
        this.background.setTranslationY(0.0f);
        AppHelper.instance.setSize(this.background, (int) backgroundWidth, (int) height);
    }

    public final void setupTouch() {
        // An upward swipe moves forward and a downward swipe moves back; both go through the same
        // animating and page checks as taps.
        final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(root.getContext(), new SwipeGestureDetector() {
            @Override
            public boolean onSwipe(SwipeGestureDetector.SwipeDirection swipeDirection) {
                switch (swipeDirection) {
                    case UP:
                        advance(false);
                        break;
                    case DOWN:
                        retreat();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        final View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent event) {
                // A detected swipe is consumed by the detector; any other gesture that ends in
                // ACTION_UP counts as a tap and advances.
                if (!gestureDetector.onTouchEvent(event)) {

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        advance(false);
                    }
                }
                // Returning true for every event, ACTION_DOWN included, keeps the gesture stream
                // coming to this listener.
                return true;
            }
        };

        root.setOnTouchListener(touchListener);
    }

    public final void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public final void startArrowPulse() {
        // Alpha is zeroed before the layout is made visible, so the arrows do not flash at full
        // opacity.
        arrowSmall.setAlpha(0.0f);
        arrowLarge.setAlpha(0.0f);
        showView(arrowLayout);

        ObjectAnimator small = ObjectAnimator.ofFloat(arrowSmall, "alpha", 0.0f, 1.0f);
        small.setRepeatMode(ValueAnimator.REVERSE);
        small.setRepeatCount(ValueAnimator.INFINITE);
        small.setDuration(700);
        ObjectAnimator arrowAnim = ObjectAnimator.ofFloat(arrowLarge, "alpha", 0.0f, 1.0f);
        arrowAnim.setRepeatMode(ValueAnimator.REVERSE);
        arrowAnim.setRepeatCount(ValueAnimator.INFINITE);
        arrowAnim.setDuration(700);
        // With REVERSE mode and endless repeats, each arrow fades in and out forever; the
        // 350 ms delay is half of the 700 ms period, so the two arrows pulse out of step.
        arrowAnim.setStartDelay(350);

        // Adds to fadeSet without resetting it; each transition calls hideArrows first, which
        // clears the previous pulse.
        this.fadeSet.addAnimators(small, arrowAnim);
        AnimatorQueue.startDefault(this.fadeSet, null, 1, null);
    }


    /**
     * Passed to slideSet.start as the end action in advance, so the target page slides in only
     * after the background has moved.
     */
    public static final class EntryShowAction extends Lambda<Unit> implements Function0<Unit> {
        public final WishEntranceAnimator entrance;

        public final void showEntry() {
            WishEntranceAnimator.slideDefault(this.entrance, WishEntranceAnimator.SlideType.IN, WishEntranceAnimator.Direction.UP, false, 0, 12, null);
        }

        public EntryShowAction(WishEntranceAnimator wishEntranceAnimator) {
            super(0);
            this.entrance = wishEntranceAnimator;
        }

        @Override
        public Unit invoke() {
            showEntry();
            return Unit.INSTANCE;
        }
    }

    public static final class TouchBlocker implements View.OnTouchListener {
        public static final TouchBlocker INSTANCE = new TouchBlocker();

        @Override
        public final boolean onTouch(View view, MotionEvent motionEvent) {
            return false;
        }
    }

    /**
     * Gives static-style access to the title and description arrays loaded when the class loads.
     */
    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final String[] getDescriptions() {
            return WishFountainEntrance.descriptions;
        }

        public final String[] getTitles() {
            return WishFountainEntrance.titles;
        }
    }
}
