/*
 * Lists saved photo drafts and lets the user open one for editing, or enter a selection mode to
 * delete the checked drafts or clear them all. Each onResume reloads drafts from PhotoDraftCache
 * into the inner DraftAdapter and switches between the list and an empty layout. The edit header
 * button and back navigation both flip selectionMode through toggleSelectionMode, which shows or
 * hides the bottom action bar and rebinds every row. Rows report their checks into selectedIds,
 * which the delete dialog reads. Both confirm actions work in the order: change the store, leave
 * selection mode, then reload the list.
 */
package com.mivelor.zodiac.view.activity.trend.mine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ViewIds;
import app.analytics.AnalyticsLogger;
import app.analytics.AppHelper;
import app.dao.PhotoDraftCache;
import app.ui.activity.HeaderActivity;
import app.trend.util.draft.PhotoDraftViewHolder;

import com.mivelor.zodiac.R;
import com.mivelor.zodiac.dao.model.PhotoDraft;
import com.mivelor.zodiac.view.activity.trend.PostPhotoActivity;
import com.mivelor.zodiac.view.custom.typeface.MediumTextView;

import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class DraftListActivity extends HeaderActivity {
    /**
     * Created lazily by findCachedView; maps a view id to the view found for it.
     */
    public HashMap viewCache;

    @Override
    public void navigateBack() {
        // While selecting, back only leaves selection mode, which also clears the checked ids.
        // Otherwise it falls through to the header's default back handling.
        if (isSelectionMode()) {
            toggleSelectionMode();
        } else {
            super.navigateBack();
        }
    }

    /** holds the selected draft IDs */
    public final Set<Long> selectedIds = new LinkedHashSet<Long>();
    /**
     * Changed only by toggleSelectionMode; row binding reads it to set each holder's swipe state.
     */
    public boolean selectionMode;

    /**
     * A single adapter that lives as long as the activity; loadDrafts empties and refills it
     * rather than replacing it.
     */
    public final DraftAdapter adapter = new DraftAdapter();

    public final PhotoDraftCache draftStore = PhotoDraftCache.INSTANCE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_draft);

        setHeaderTitle(getString(R.string.title_drafts));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading here instead of in onCreate means the list is rebuilt on every return to the
        // screen, for example after editing a draft in PostPhotoActivity; onResume also follows
        // the first onCreate.
        loadDrafts();
    }

    public final void showClearAllDialog() {
        AppHelper appHelper = AppHelper.instance;
        String message = getString(R.string.dialog_clear_all_photo_draft);
        ClearDialogNoOp noOp = ClearDialogNoOp.instance;
        final class ClearAllAction extends Lambda<Unit> implements Function0<Unit> {
            @Override public Unit invoke() { runAction(); return Unit.INSTANCE; }
            public final void runAction() {
                // The order matters. The store is cleared first, then selection mode is left,
                // which empties selectedIds and hides the bar. The reload comes last, so it finds
                // no drafts and shows the empty layout.
                PhotoDraftCache.INSTANCE.clearDrafts();
                refreshEditState(DraftListActivity.this);
                refreshList(DraftListActivity.this);
                // A single event is logged per clear, however many drafts were removed.
                AnalyticsLogger.INSTANCE.logEventMap("cta_photo", MapsKt.mapOf(
                        kotlin.TuplesKt.to("action", "draft_clear")
                ));
            }
            public ClearAllAction() {
                super(0);
            }
        }
        appHelper.buildDialog(this, null, message, false, R.string.dialog_yes, new ClearAllAction(), 0, 0, noOp, null, null);
    }

    public final void showDeleteDialog() {
        // With nothing checked, no dialog opens: a short toast is shown and the method returns.
        if (selectedIds.size() == 0) {
            Toast.makeText(this, R.string.toast_no_photo_draft_selected, Toast.LENGTH_SHORT).show();
            return;
        }

        AppHelper appHelper = AppHelper.instance;
        // The count serves as both the plural selector and the format argument, so with two drafts
        // checked the plural form is chosen and shows 2.
        String quantityString = getResources().getQuantityString(R.plurals.remove_selected_photo_draft, selectedIds.size(), selectedIds.size());
        DeleteDialogNoOp noOp = DeleteDialogNoOp.instance;
        final class DeleteSelectedAction extends Lambda<Unit> implements Function0<Unit> {
            @Override public Unit invoke() { runAction(); return Unit.INSTANCE; }
            public final void runAction() {
                // Iterates the live set in the order the drafts were checked. The set is cleared
                // only afterwards by refreshEditState, so every checked id is deleted.
                for (long id: getSelectedIds()) {
                    PhotoDraftCache.INSTANCE.deleteDraftById(id);
                    // Logged inside the loop, so deleting three drafts sends three draft_delete
                    // events.
                    AnalyticsLogger.INSTANCE.logEventMap("cta_photo", MapsKt.mapOf(
                            kotlin.TuplesKt.to("action", "draft_delete")
                    ));
                }
                // Selection mode is left before the reload, so the rebuilt rows bind with
                // selection off and an empty set.
                refreshEditState(DraftListActivity.this);
                refreshList(DraftListActivity.this);
            }
            public DeleteSelectedAction() {
                super(0);
            }
        }
        appHelper.buildDialog(this, null, quantityString, false, R.string.dialog_yes, new DeleteSelectedAction(), 0, 0, noOp, null, null);
    }

    public final boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Returns the field itself rather than a copy, so row callbacks that add or remove ids change
     * this activity's selection directly.
     */
    public final Set<Long> getSelectedIds() {
        return selectedIds;
    }

    public final void loadDrafts() {
        // The adapter is emptied first so that repeated resumes do not append the same drafts
        // again.
        adapter.clearDrafts();
        ArrayList<PhotoDraft> listDrafts = draftStore.listDrafts();
        // With an empty store, the recycler is hidden and the empty layout shown. The header is
        // configured with its second flag false, and no edit button is set on this path.
        if (listDrafts.isEmpty()) {
            RecyclerView recyclerView = (RecyclerView) findCachedView(ViewIds.photo_draft_recycler);
            Intrinsics.checkNotNullExpressionValue(recyclerView, "photo_draft_recycler");
            hide(recyclerView);
            LinearLayout linearLayout = (LinearLayout) findCachedView(ViewIds.photo_draft_empty);
            Intrinsics.checkNotNullExpressionValue(linearLayout, "photo_draft_empty");
            show(linearLayout);
            configureHeaderButtons(true, false);
        } else {
            LinearLayout linearLayout2 = (LinearLayout) findCachedView(ViewIds.photo_draft_empty);
            Intrinsics.checkNotNullExpressionValue(linearLayout2, "photo_draft_empty");
            hide(linearLayout2);
            RecyclerView recyclerView2 = (RecyclerView) findCachedView(ViewIds.photo_draft_recycler);
            Intrinsics.checkNotNullExpressionValue(recyclerView2, "photo_draft_recycler");
            show(recyclerView2);
            // Drafts are added before the adapter is attached. The adapter and a new
            // LinearLayoutManager are set again on every load that finds drafts.
            adapter.addDrafts(listDrafts);

            RecyclerView recyclerView3 = (RecyclerView) findCachedView(ViewIds.photo_draft_recycler);
            Intrinsics.checkNotNullExpressionValue(recyclerView3, "photo_draft_recycler");
            recyclerView3.setAdapter(adapter);

            RecyclerView recyclerView4 = (RecyclerView) findCachedView(ViewIds.photo_draft_recycler);
            Intrinsics.checkNotNullExpressionValue(recyclerView4, "photo_draft_recycler");
            recyclerView4.setLayoutManager(new LinearLayoutManager(this));

            ((RecyclerView) findCachedView(ViewIds.photo_draft_recycler)).setHasFixedSize(true);
            RecyclerView recyclerView5 = (RecyclerView) findCachedView(ViewIds.photo_draft_recycler);
            Intrinsics.checkNotNullExpressionValue(recyclerView5, "photo_draft_recycler");
            // Without an item animator, rebinds such as those from toggling selection redraw rows
            // with no default change animation.
            recyclerView5.setItemAnimator(null);
            configureHeaderButtons(true, true);
            final class EditModeAction extends Lambda<Unit> implements Function0<Unit> {
                @Override public Unit invoke() { runAction(); return Unit.INSTANCE; }
                public final void runAction() {
                    refreshEditState(DraftListActivity.this);
                }
                public EditModeAction() {
                    super(0);
                }
            }
            // The edit button calls refreshEditState, which flips selection mode, the same toggle
            // that back navigation uses.
            setRightButton(R.drawable.ic_edit, new EditModeAction());
        }
    }

    public final void toggleSelectionMode() {
        // Flips the flag and keeps the new value, so s is true when entering selection mode.
        boolean s = selectionMode ^= true;
        if (s) {
            MediumTextView textView = (MediumTextView) findCachedView(ViewIds.photo_draft_delete_text);
            Intrinsics.checkNotNullExpressionValue(textView, "photo_draft_delete_text");
            // The label shows the current count, which is normally 0 on entry because leaving the
            // mode clears the set.
            textView.setText(getString(R.string.button_delete, String.valueOf(selectedIds.size())));
            LinearLayout barLayout = (LinearLayout) findCachedView(ViewIds.photo_draft_bottom_actionbar);
            Intrinsics.checkNotNullExpressionValue(barLayout, "photo_draft_bottom_actionbar");
            barLayout.setVisibility(View.VISIBLE);
            LinearLayout linearLayout3 = (LinearLayout) findCachedView(ViewIds.photo_draft_bottom_actionbar);
            Animation loadAnimation = AnimationUtils.loadAnimation(this, R.anim.view_slide_in_up);
            // The bar is made visible before it slides in. The clear and delete listeners are
            // attached only while selecting and are removed again on exit.
            linearLayout3.startAnimation(loadAnimation);
            ((LinearLayout) findCachedView(ViewIds.photo_draft_clear)).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            onClearAllClicked(DraftListActivity.this);
                        }
                    }
            );
            ((LinearLayout) findCachedView(ViewIds.photo_draft_delete)).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            onDeleteClicked(DraftListActivity.this);
                        }
                    }
            );
        } else {
            // Leaving the mode drops every check, so entering it again starts with none.
            selectedIds.clear();
            ((LinearLayout) findCachedView(ViewIds.photo_draft_bottom_actionbar)).startAnimation(
                    AnimationUtils.loadAnimation(this, R.anim.view_slide_out_down));
            LinearLayout barLayout2 = (LinearLayout) findCachedView(ViewIds.photo_draft_bottom_actionbar);
            Intrinsics.checkNotNullExpressionValue(barLayout2, "photo_draft_bottom_actionbar");
            // The bar is set GONE right after its slide-out animation is started.
            barLayout2.setVisibility(View.GONE);
            ((LinearLayout) findCachedView(ViewIds.photo_draft_clear)).setOnClickListener(
                    null);
            ((LinearLayout) findCachedView(ViewIds.photo_draft_delete)).setOnClickListener(
                    null);
        }
        // Rebinds every row so that each holder's applySwipeState sees the new mode.
        adapter.notifyDataSetChanged();
    }

    /**
     * Looks a view up once by id and caches it. An id that findViewById cannot find is stored as
     * null, so `get` returns null again and the lookup repeats on the next call.
     */
    public View findCachedView(int i) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        Object obj = viewCache.get(i);
        if (obj == null) {
            obj = findViewById(i);
            viewCache.put(i, obj);
        }
        return (View) obj;
    }

    /**
     * The adapter is an inner class so that row callbacks can reach the activity's selection set,
     * its cached views and startActivityWithParams.
     */
    public final class DraftAdapter extends RecyclerView.Adapter<PhotoDraftViewHolder> {

        /**
         * The backing list, indexed by adapter position; addDrafts fills it and clearDrafts
         * empties it.
         */
        public final List<PhotoDraft> drafts = new ArrayList<PhotoDraft>();

        @Override
        public PhotoDraftViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            Intrinsics.checkNotNullParameter(viewGroup, "parent");
            // Inflated with attachToRoot false because RecyclerView attaches the row itself.
            View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.holder_photo_draft, viewGroup, false);
            Intrinsics.checkNotNullExpressionValue(inflate, "view");
            return new PhotoDraftViewHolder(inflate);
        }

        @Override
        public int getItemCount() {
            return drafts.size();
        }

        public final void addDrafts(List<? extends PhotoDraft> list) {
            Intrinsics.checkNotNullParameter(list, "drafts");
            drafts.addAll(list);
            // An exception thrown while notifying is logged to analytics rather than propagated;
            // the drafts are already in the list by then.
            try {
                notifyDataSetChanged();
            } catch (Exception e) {
                AnalyticsLogger.INSTANCE.logThrowable(e);
            }
        }

        public final void clearDrafts() {
            drafts.clear();
            // Unlike addDrafts, this notification is not wrapped, so any exception here
            // propagates.
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(PhotoDraftViewHolder photoDraftViewHolder, int i) {
            Intrinsics.checkNotNullParameter(photoDraftViewHolder, "holder");
            // getOrNull yields null for a position past the end of the list, and such a row is
            // left unbound.
            final PhotoDraft draft = CollectionsKt.getOrNull(drafts, i);
            if (draft != null) {
                photoDraftViewHolder.bind(draft,
                        new Function0<Unit>() {
                            @Override
                            public Unit invoke() {
                                openDraftEditor();
                                return Unit.INSTANCE;
                            }

                            private final void openDraftEditor() {
                                Bundle bundle = new Bundle();
                                // The id goes into the bundle under draft_id for
                                // PostPhotoActivity. The check throws if the draft has no id.
                                Long id = draft.getId();
                                Intrinsics.checkNotNullExpressionValue(id, "draft.id");
                                bundle.putLong("draft_id", id);
                                startActivityWithParams(PostPhotoActivity.class, bundle);
                            }
                        },
                        new Function1<Boolean, Unit>() {
                            @Override
                            public Unit invoke(Boolean o) {
                                updateSelection(o);
                                return Unit.INSTANCE;
                            }

                            // Checking a row adds its id, and the set ignores a repeat; unchecking
                            // removes it. The delete label then shows the new size, so checking
                            // two drafts shows 2.
                            private final void updateSelection(boolean z) {
                                Set<Long> selectedIds = getSelectedIds();
                                if (z) {
                                    Long id = draft.getId();
                                    Intrinsics.checkNotNullExpressionValue(id, "draft.id");
                                    selectedIds.add(id);
                                } else {
                                    selectedIds.remove(draft.getId());
                                }

                                MediumTextView textView = (MediumTextView) findCachedView(ViewIds.photo_draft_delete_text);
                                Intrinsics.checkNotNullExpressionValue(textView, "photo_draft_delete_text");
                                textView.setText(getString(R.string.button_delete, String.valueOf(selectedIds.size())));
                            }
                        }
                );
                // Applied after bind so that the row reflects whether selection mode is currently
                // on.
                photoDraftViewHolder.applySwipeState(DraftListActivity.this.isSelectionMode());
            }
        }
    }

    /** Shows the clear-all confirmation dialog */
    public static final void onClearAllClicked(DraftListActivity activity) {
        activity.showClearAllDialog();
    }

    /**
     * Shows the confirmation dialog for deleting the checked drafts
     */
    public static final void onDeleteClicked(DraftListActivity activity) {
        activity.showDeleteDialog();
    }

    /**
     * Reloads the list from the store and resets the adapter contents.
     */
    public static final void refreshList(DraftListActivity activity) {
        activity.loadDrafts();
    }

    /**
     * Flips selection mode through toggleSelectionMode. The clear and delete actions run only
     * while selecting, so when called from them it leaves the mode.
     */
    public static final void refreshEditState(DraftListActivity activity) {
        activity.toggleSelectionMode();
    }
}
