/*
 * Shows the palm scan result as a panel that slides up from below the screen, with the hand type
 * and a card for each heart, head and life pattern that is present. The revealed flag, shared by
 * animateIn, animateOut and the click listener, records whether the panel is up. Tapping the root
 * toggles the panel, tapping the type header asks for a detail dialog over the event bus, and
 * retry flips to the other hand, slides the panel out and returns to the camera. Each slide posts
 * ResultShownEvent or ResultHiddenEvent on the default EventBus.
 */
package com.mivelor.zodiac.view.activity.palm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.analytics.AnalyticsLogger;
import app.analytics.AppHelper;

import app.event.DialogDetail;
import app.event.ResultHiddenEvent;
import app.event.ResultShownEvent;

import app.palm.LineType;
import app.palm.ScanMode;
import app.config.ViewExtensionsKt;

import com.mivelor.zodiac.R;

import kotlin.NoWhenBranchMatchedException;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Iterator;

/**
 * ResultFragment is a fragment in a palmistry application that displays
 * the results of a palm scan. It handles the display of various palm
 * characteristics such as the heart, head, and life lines.
 */
public final class ResultFragment extends PalmBaseFragment {

   /**
    * True while the panel is up or sliding up; both animation methods check and flip it first, so
    * repeated calls in the same direction do nothing.
    */
   public boolean revealed;
   /**
    * Distance the content is pushed down when hidden, computed once at construction as 70% of
    * screen height less 40 dp. With a 2000 px screen and dpToPx(40) returning 120, that is 1400 -
    * 120 = 1280 px.
    */
   public final float hiddenOffset = AppHelper.instance.getScreenHeight() * 0.7f - AppHelper.instance.dpToPx(40.0f);
   public final View.OnClickListener clickListener = new View.OnClickListener() {
      public final void onClick(View it) {
         switch(it.getId()) {
         case R.id.palm_result_retry:
            // A hidden panel keeps this button off-screen, and one sliding out already carries the
            // first tap's navigation, so a tap then neither flips the hand back nor navigates again.
            if (!revealed) {
               break;
            }
            PalmBaseFragment fragment = ResultFragment.this;
            // The hand is switched before navigating, so after navigation the fragment's palm type
            // is the other hand.
            fragment.setPalmType(fragment.getPalmType().opposite());
            AnalyticsLogger.INSTANCE.logEventMap("cta_palm", MapsKt.mapOf(TuplesKt.to("action", "retry_result")));
            // Navigation runs in the callback, which animateOut fires 210 ms after starting the
            // slide-out.
            ResultFragment.access$animateOutThen(ResultFragment.this, new Function0<Unit>() {
               public Unit invoke() {
                  this.navigate();
                  return Unit.INSTANCE;
               }

               public final void navigate() {
                  ResultFragment.this.navigateTo(R.id.action_result_to_camera);
               }
            });
            break;
         case R.id.palm_result_root:
            if (revealed) {
               // While the panel is shown, a tap slides it out and does nothing after; while it is
               // hidden, a tap slides it back in.
               ResultFragment.animateOutDefault$default(ResultFragment.this, null, 1, null);
            } else {
               animateIn();
            }
            break;
         case R.id.palm_result_type:
            EventBus.getDefault().post(new DialogDetail(ScanMode.PALM_TYPE));
         }

      }
   };
   public HashMap viewCache;

   public static final void access$animateIn(ResultFragment $this) {
      $this.animateIn();
   }

   public static final boolean access$getRevealed$p(ResultFragment $this) {
      return $this.revealed;
   }

   /**
    * Static bridge that the click listener uses to reach animateOut with its navigation callback.
    */
   public static final void access$animateOutThen(ResultFragment $this, Function0<Unit> listener) {
      $this.animateOut(listener);
   }

   @Override
   public void initRootView(View rootView) {
      // One listener serves all three views and tells them apart by id.
      Iterator iterator = CollectionsKt.listOf(new Integer[]{R.id.palm_result_retry, R.id.palm_result_root, R.id.palm_result_type}).iterator();

      while(iterator.hasNext()) {
         int id = ((Number)iterator.next()).intValue();
         rootView.findViewById(id).setOnClickListener(this.clickListener);
      }

      View view = rootView.findViewById(R.id.palm_result_type_icon);
      float scaleX;
      // A dominant hand mirrors the type icon horizontally and a passive hand leaves it as is; any
      // other constant throws.
      switch(getPalmType()) {
      case DOMINANT:
         scaleX = -1.0F;
         break;
      case PASSIVE:
         scaleX = 1.0F;
         break;
      default:
         throw new NoWhenBranchMatchedException();
      }

      view.setScaleX(scaleX);
      view = rootView.findViewById(R.id.palm_result_type_text);
      TextView typeText = (TextView)view;
      int labelRes;
      switch(getPalmType()) {
      case DOMINANT:
         labelRes = R.string.label_dominant;
         break;
      case PASSIVE:
         labelRes = R.string.label_passive;
         break;
      default:
         throw new NoWhenBranchMatchedException();
      }

      typeText.setText(this.getString(labelRes));
      ViewGroup heartCard = (ViewGroup)rootView.findViewById(R.id.palm_result_heart_card);
      int resId;
      // A missing pattern hides its card. Otherwise the name of the pattern's constant, passed
      // through toLowerRoot, is looked up as a string resource and shown. The head and life cards
      // below follow the same steps.
      if (getHeartPattern() == null) {
         ViewExtensionsKt.hide(heartCard);
      } else {
         AppHelper heartHelper = AppHelper.instance;
         LineType heartPattern = this.getHeartPattern();
         resId = heartHelper.getResourceId(ViewExtensionsKt.toLowerRoot(heartPattern.name()), "string");
         View heartTextView = heartCard.findViewById(R.id.palm_result_heart_text);
         TextView heartText = (TextView)heartTextView;
         heartText.setText(this.getString(resId));
         ViewExtensionsKt.show(heartCard);
      }

      ViewGroup headCard = (ViewGroup)rootView.findViewById(R.id.palm_result_head_card);
      if (getHeadPattern() == null) {
         ViewExtensionsKt.hide(headCard);
      } else {
         AppHelper headHelper = AppHelper.instance;
         LineType headPattern = this.getHeadPattern();
         resId = headHelper.getResourceId(ViewExtensionsKt.toLowerRoot(headPattern.name()), "string");
         view = headCard.findViewById(R.id.palm_result_head_text);
         TextView headText = (TextView)view;
         headText.setText(this.getString(resId));
         ViewExtensionsKt.show(headCard);
      }

      ViewGroup lifeCard = (ViewGroup)rootView.findViewById(R.id.palm_result_life_card);
      if (getLifePattern() == null) {
         ViewExtensionsKt.hide(lifeCard);
      } else {
         AppHelper lifeHelper = AppHelper.instance;
         LineType lifePattern = this.getLifePattern();
         resId = lifeHelper.getResourceId(ViewExtensionsKt.toLowerRoot(lifePattern.name()), "string");
         View lifeTextView = lifeCard.findViewById(R.id.palm_result_life_text);
         TextView lifeText = (TextView)lifeTextView;
         lifeText.setText(this.getString(resId));
         ViewExtensionsKt.show(lifeCard);
      }

      // revealed starts false, so this call slides the panel in and also logs the result view once
      // per setup.
      this.animateIn();
      AnalyticsLogger.INSTANCE.logEventMap("cta_palm", MapsKt.mapOf(TuplesKt.to("action", "result")));
   }

   public final void animateIn() {
      if (!this.revealed) {
         this.revealed = true;
         // revealed is set before the view check, so without a view the panel is marked shown
         // without animating or posting ResultShownEvent.
         View view = this.getView();
         if (view != null) {
            View it = view.findViewById(R.id.palm_result_content);
            // The content is placed hiddenOffset down first and then animated to 0 over 420 ms, so
            // every reveal starts from the hidden position.
            it.setTranslationY(this.hiddenOffset);
            it.animate().translationY(0.0F).setDuration(420L).start();
            EventBus.getDefault().post(new ResultShownEvent());
         }

      }
   }

   public final void animateOut(Function0<Unit> callback) {
      // The callback runs only if the panel was shown and a view exists; otherwise there is no
      // animation, no event and no callback.
      if (this.revealed) {
         this.revealed = false;
         View view = this.getView();
         if (view != null) {
            // The slide-out takes 210 ms, half the reveal time, and the delayed callback below
            // waits the same 210 ms.
            view.findViewById(R.id.palm_result_content).animate().translationY(this.hiddenOffset).setDuration(210L).start();
            EventBus.getDefault().post(new ResultHiddenEvent());
            // Run the callback once the slide-out animation has finished
            AppHelper.instance.runDelayed(210L, new Function0<Unit>() {
               public Unit invoke() {
                  this.run();
                  return Unit.INSTANCE;
               }

               public final void run() {
                  callback.invoke();
               }
            });
         }

      }
   }

   /**
    * When bit 1 of mask is set, the callback argument is replaced by EmptyCallback, so the panel
    * slides out and nothing follows.
    */
   public static void animateOutDefault$default(ResultFragment fragment, Function0<Unit> callback, int mask, Object marker) {
      if ((mask & 1) != 0) {
         callback = EmptyCallback.INSTANCE;
      }

      fragment.animateOut(callback);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View modernView = inflater.inflate(R.layout.fragment_palm_result, container, false);
      return modernView;
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      this.clearCache();
   }

   @Override
   public void clearCache() {
      HashMap hashMap = this.viewCache;
      if (hashMap != null) {
         hashMap.clear();
      }
   }
}
