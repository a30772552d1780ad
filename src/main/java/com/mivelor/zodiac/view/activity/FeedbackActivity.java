/*
 * Feedback conversation screen: a list that starts with two local hint entries followed by stored
 * feedback, plus a bottom action bar for writing new feedback. loadFeedbacks fills the list from
 * the loader or asks it to fetch, and results arrive later through main-thread event-bus handlers:
 * a fetched list is appended, a single item is appended and everything is marked read, and a
 * failure shows a toast. The bar's content listener appends newly written feedback and shows an
 * overlay mask while editing. The adapter drops items whose id is already present.
 */
package com.mivelor.zodiac.view.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ViewIds;
import app.event.FeedbackHolder;
import app.event.FeedbackList;
import app.event.FeedbackListLoadFailed;
import app.model.AuthorType;
import app.profile.UserProfile;
import app.ui.activity.FinishOnBackActivity;
import app.ui.events.ContentEvents;
import app.report.BottomActionBar;
import app.ads.mapping.FeedbackViewHolder;
import app.analytics.AppHelper;

import com.mivelor.zodiac.R;
import com.mivelor.zodiac.model.Feedback;
import com.mivelor.zodiac.view.custom.typeface.MediumTextView;

import kotlin.collections.CollectionsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class FeedbackActivity extends FinishOnBackActivity {
    /**
     * Lazily created map from view id to View, used only by getCachedView.
     */
    public HashMap viewCache;


    public final FeedbackAdapter adapter = new FeedbackAdapter();

    /**
     * Assigned at the end of onCreate and null before then, which finishActivity and the mask
     * click both allow for.
     */
    public BottomActionBar bottomActionBar;

    /**
     * Handed to the BottomActionBar; visibility and dismiss changes are ignored.
     */
    public final ContentEvents editingListener = new ContentEvents() {
        @Override
        public void onVisibilityChanged(boolean visible) {
        }

        @Override
        public void onDismissed() {
        }

        @Override
        public void onContentChanged(Object content) {
            // Only Feedback content is shown; anything else the bar reports is dropped.
            if (!(content instanceof Feedback)) {
                return;
            }
            getAdapter().addItem((Feedback) content);
            scrollToBottom();
        }

        @Override
        public void onEnabledChanged(boolean enabled) {
            if (enabled) {
                View feedback_editing_mask = getCachedView(ViewIds.feedback_editing_mask);
                // Entering edit mode: the mask starts transparent, is made visible, then fades in
                // to full opacity.
                feedback_editing_mask.setAlpha(0.0f);
                FeedbackActivity feedbackActivity = FeedbackActivity.this;
                View feedback_editing_mask2 = getCachedView(ViewIds.feedback_editing_mask);
                feedbackActivity.show(feedback_editing_mask2);
                getCachedView(ViewIds.feedback_editing_mask).animate().alpha(1.0f).start();
                // Tapping the mask leaves edit mode; the listener is set again on every enable,
                // replacing the previous one.
                getCachedView(ViewIds.feedback_editing_mask).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        BottomActionBar bottomActionBar = getBottomActionBar();
                        if (bottomActionBar != null) {
                            bottomActionBar.exitEditMode();
                        }
                    }
                });
                return;
            }
            // Leaving edit mode hides the mask at once, with no fade.
            FeedbackActivity feedbackActivity2 = FeedbackActivity.this;
            View feedback_editing_mask3 = getCachedView(ViewIds.feedback_editing_mask);
            feedbackActivity2.hide(feedback_editing_mask3);
        }
    };

    public final FeedbackAdapter getAdapter() {
        return this.adapter;
    }

    public final BottomActionBar getBottomActionBar() {
        return this.bottomActionBar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        // This flag is needed for setStatusBarColor below to take effect.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        Window window = getWindow();
        window.setStatusBarColor(AppHelper.instance.getColor(R.color.purple05));
        LinearLayout header_left_button = (LinearLayout) getCachedView(ViewIds.header_left_button);
        show(header_left_button);
        ((LinearLayout) getCachedView(ViewIds.header_left_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                finishActivity();
            }
        });
        MediumTextView header_title = (MediumTextView) getCachedView(ViewIds.header_title);
        header_title.setText(getString(R.string.label_personal_feedback));
        RecyclerView feedback_recycler = (RecyclerView) getCachedView(ViewIds.feedback_recycler);
        feedback_recycler.setAdapter(this.adapter);
        RecyclerView feedback_recycler2 = (RecyclerView) getCachedView(ViewIds.feedback_recycler);
        // A default LinearLayoutManager lays items out vertically, oldest at the top.
        feedback_recycler2.setLayoutManager(new LinearLayoutManager(getActivityContext()));
        ((RecyclerView) getCachedView(ViewIds.feedback_recycler)).setHasFixedSize(false);
        RecyclerView feedback_recycler3 = (RecyclerView) getCachedView(ViewIds.feedback_recycler);
        // With no item animator, inserted items appear at once.
        feedback_recycler3.setItemAnimator(null);
        // Runs before the action bar exists; entries come from the loader or from a later
        // FeedbackList event.
        loadFeedbacks();
        // Built with the current profile's user and editingListener; three of its actions are
        // hidden and it starts out of edit mode.
        BottomActionBar bottomActionBar22 = new BottomActionBar(this, UserProfile.INSTANCE.createUser(), false, this.editingListener, false);
        bottomActionBar22.setActionVisible(BottomActionBar.BottomAction.COMMENT, false);
        bottomActionBar22.setActionVisible(BottomActionBar.BottomAction.LIKE, false);
        bottomActionBar22.setActionVisible(BottomActionBar.BottomAction.FACEBOOK, false);
        bottomActionBar22.exitEditMode();
        this.bottomActionBar = bottomActionBar22;
        ((LinearLayout) getCachedView(ViewIds.feedback_bottom_actionbar_holder)).removeAllViews();
        ((LinearLayout) getCachedView(ViewIds.feedback_bottom_actionbar_holder)).addView(bottomActionBar22);
    }

    @Override
    public void finishActivity() {
        BottomActionBar actionBar = this.bottomActionBar;
        // While editing, this only leaves edit mode; the next call finishes the screen.
        if (actionBar == null || !actionBar.isEditing()) {
            finish();
        } else {
            actionBar.exitEditMode();
        }
    }

    public final void scrollToBottom() {
        // An empty list skips scrolling; otherwise the last index is read when the task runs 500
        // ms later, so items added in between are included.
        if (this.adapter.getItemCount() > 0) {
            AppHelper.instance.runDelayed(500L, new ScrollToBottomTask());
        }
    }

    /**
     * Function0 wrapper so AppHelper.runDelayed can run the scroll later.
     */
    final class ScrollToBottomTask extends Lambda<Unit> implements Function0<Unit> {
        ScrollToBottomTask() {
            super(0);
        }

        @Override
        public Unit invoke() {
            scroll();
            return Unit.INSTANCE;
        }

        public final void scroll() {
            ((RecyclerView) getCachedView(ViewIds.feedback_recycler)).smoothScrollToPosition(getAdapter().getItemCount() - 1);
        }
    }

    /**
     * Rebuilds from scratch: clear, re-add the two hints, then the stored list. If nothing is
     * loaded or the list empty, fetchList() is called only when not yet loaded; otherwise only the
     * hints show.
     */
    public final void loadFeedbacks() {
        this.adapter.clearItems();
        addHints();
        // If the loader has not loaded yet, this array is ignored and fetchList's result arrives
        // as a FeedbackList event.
        Feedback[] feedbacks = getApi().getFeedback().getOrderedView().toOrderedArray();
        if (!getApi().getFeedback().getLoader().getLoaded() || feedbacks.length == 0) {
            if (!getApi().getFeedback().getLoader().getLoaded()) {
                getApi().getFeedback().getLoader().fetchList();
                return;
            }
            return;
        }
        addFeedbacks(feedbacks);
    }

    /**
     * Appends in array order, skipping ids already shown, then scrolls; when at least one item is
     * unread, all are marked read after one second.
     */
    public final void addFeedbacks(Feedback[] feedbacks) {
        boolean unread = false;
        for (Feedback feedback : feedbacks) {
            this.adapter.addItem(feedback);
            // One unread item is enough; the extra check only avoids setting the flag again.
            if (!feedback.getRead() && !unread) {
                unread = true;
            }
        }
        scrollToBottom();
        if (unread) {
            // Marking goes through the loader, not through the adapter's items.
            AppHelper.instance.runDelayed(1000L, new MarkFeedbacksReadTask());
        }
    }

    final class MarkFeedbacksReadTask extends Lambda<Unit> implements Function0<Unit> {
        MarkFeedbacksReadTask() {
            super(0);
        }

        @Override
        public Unit invoke() {
            markAllRead();
            return Unit.INSTANCE;
        }

        public final void markAllRead() {
            getApi().getFeedback().getLoader().markAllRead();
        }
    }

    public final class FeedbackAdapter extends RecyclerView.Adapter<FeedbackViewHolder> {
        /**
         * Display order is insertion order, so the two hints come first.
         */
        public final List<Feedback> items = new ArrayList();

        @Override
        public FeedbackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_feedback, parent, false);
            FeedbackActivity feedbackActivity = FeedbackActivity.this;
            return new FeedbackViewHolder(feedbackActivity, inflate, parent.getMeasuredWidth());
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        public final void clearItems() {
            this.items.clear();
            notifyDataSetChanged();
        }

        /**
         * Collects the ids of all current items on each call; an item whose id is already present,
         * such as a hint added twice, is ignored.
         */
        public final void addItem(Feedback item) {
            Set ids = new LinkedHashSet<>();
            for (Feedback fb : items)
                ids.add(fb.getId());
            if (ids.contains(item.getId())) return;
            this.items.add(item);
            // The new item is always at the end, so only that position is reported.
            notifyItemInserted(this.items.size() - 1);
        }

        @Override
        public void onBindViewHolder(FeedbackViewHolder holder, int position) {
            // getOrNull gives null for a position outside the list, so bind may receive null.
            holder.bind(CollectionsKt.getOrNull(this.items, position));
        }
    }

    /**
     * The fixed ids -1 and -2 let addItem reject a hint that is already shown.
     */
    public final void addHints() {
        FeedbackAdapter hintAdapter = this.adapter;
        int id = -1;
        AuthorType type = AuthorType.SYSTEM;
        String message = getString(R.string.label_feedback_hint_1);
        hintAdapter.addItem(new Feedback(id, null, type, message, null, true));
        // Positions 0 and 1 match the hints only because loadFeedbacks clears the list just before
        // calling this.
        this.adapter.notifyItemInserted(0);
        FeedbackAdapter hintAdapter2 = this.adapter;
        int id2 = -2;
        AuthorType type2 = AuthorType.SYSTEM;
        String message2 = getString(R.string.label_feedback_hint_2);
        hintAdapter2.addItem(new Feedback(id2, null, type2, message2, null, true));
        this.adapter.notifyItemInserted(1);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEventMainThread(FeedbackList event) {
        addFeedbacks(event.getFeedbacks());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEventMainThread(FeedbackListLoadFailed event) {
        // A failed list load only shows a toast; the hints stay on screen.
        Toast.makeText(this, R.string.toast_error_http_general, Toast.LENGTH_LONG).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEventMainThread(FeedbackHolder event) {
        this.adapter.addItem(event.getFeedback());
        scrollToBottom();
        getApi().getFeedback().getLoader().markAllRead();
    }

    /**
     * Same lookup cache as findCachedView elsewhere: a null result is stored but reads as a miss
     * next time.
     */
    public View getCachedView(int viewResId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(viewResId));
        if (view == null) {
            View findViewById = findViewById(viewResId);
            this.viewCache.put(Integer.valueOf(viewResId), findViewById);
            return findViewById;
        }
        return view;
    }
}
