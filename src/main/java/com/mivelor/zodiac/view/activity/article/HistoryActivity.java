/*
 * Shows the user's article history and lets them remove entries. refreshList runs from onResume:
 * it reads cached articles, parses each into a Post and fills the FeedAdapter. When nothing is
 * left it switches to an empty-state layout. The header's edit button toggles edit mode, which
 * shows a bottom bar with clear-all and delete-selected buttons. Their confirm dialogs clear view
 * records in ArticleCache, leave edit mode and rebuild the list. The adapter's selection callback
 * keeps selectedKeys and the delete label in step, and KeyEntry events on the main thread redraw a
 * single row.
 */
package com.mivelor.zodiac.view.activity.article;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ViewIds;
import app.dao.ArticleCache;
import app.event.KeyEntry;
import app.ui.activity.HeaderActivity;
import app.ads.mapping.FeedAdapter;
import app.analytics.AnalyticsLogger;
import app.analytics.AppHelper;

import com.google.gson.Gson;
import com.mivelor.zodiac.dao.model.Article;
import com.mivelor.zodiac.model.article.Post;
import com.mivelor.zodiac.view.custom.typeface.MediumTextView;
import com.mivelor.zodiac.view.custom.typeface.RegularTextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.Subscribe;

public final class HistoryActivity extends HeaderActivity {

    /**
     * Map from boxed view id to the View found for it, created lazily by findCachedView.
     */
    public HashMap viewCache;

    /**
     * Built once in the constructor with the click and selection callbacks; refreshList empties
     * and refills it.
     */
    public final FeedAdapter adapter;

    /**
     * True while the bottom action bar is shown. Only toggleEditMode changes it, and navigateBack
     * reads it.
     */
    public boolean editMode;

    /**
     * Keys of the ticked rows, in the order they were ticked. The set ignores duplicates, so its
     * size is the count shown on the delete button.
     */
    public final Set<String> selectedKeys;

    /**
     * These static forwarders are called from the listeners and callbacks below; each calls the
     * matching instance method.
     */
    public static final void onClearAllClicked(final HistoryActivity historyActivity) {
        historyActivity.showClearAllDialog();
    }

    public static final void onDeleteClicked(final HistoryActivity historyActivity) {
        historyActivity.showDeleteSelectedDialog();
    }

    public static final Set getSelectedKeys(final HistoryActivity historyActivity) {
        return historyActivity.selectedKeys;
    }

    public static final void refreshListFromCallback(final HistoryActivity historyActivity) {
        historyActivity.refreshList();
    }

    public static final void toggleEditModeFromCallback(final HistoryActivity historyActivity) {
        historyActivity.toggleEditMode();
    }

    public HistoryActivity() {
        super();
        this.selectedKeys = new LinkedHashSet<>();
        // The first callback handles a tap on an article key. The second receives a key and its
        // new checked state.
        this.adapter =
            new FeedAdapter(this, new Function1<String, Unit>() {
                @Override
                public Unit invoke(String value) {
                    onArticleClicked(value);
                    return Unit.INSTANCE;
                }

                // Opens the preview for the tapped key through the API's post loader. It then logs
                // three analytics events: the article click, the source "history", and a generic
                // content click.
                public final void onArticleClicked(final String s) {
                    HistoryActivity.this.getApi()
                        .getPosts().getLoader().getActions().preview(s);
                    AnalyticsLogger instance = AnalyticsLogger.INSTANCE;
                    instance.logEventMap("cta_article", kotlin.collections.MapsKt.mapOf(kotlin.TuplesKt.to("action", "click")));
                    instance.logEventMap("cta_article", kotlin.collections.MapsKt.mapOf(kotlin.TuplesKt.to("from", "history")));
                    instance.logEventMap("cta_click", kotlin.collections.MapsKt.mapOf(kotlin.TuplesKt.to("click", "content")));
                }
            }, new Function2<String, Boolean, Unit>() {
                @Override
                public Unit invoke(String str, Boolean z) {
                    onSelectionChanged(str, z);
                    return Unit.INSTANCE;
                }

                // Updates the selection and relabels the delete button with the new count. For
                // example, ticking a second article makes the set size 2, and button_delete is
                // formatted with "2". Unticking a key that is not in the set leaves the set
                // unchanged.
                public final void onSelectionChanged(final String s, final boolean b) {
                    if (b) {
                        getSelectedKeys(HistoryActivity.this).add(s);
                    } else {
                        getSelectedKeys(HistoryActivity.this).remove(s);
                    }
                    final MediumTextView mediumTextView =
                        (MediumTextView) HistoryActivity.this.findCachedView(ViewIds.history_delete_text);
                    mediumTextView.setText(HistoryActivity.this.getString(com.mivelor.zodiac.R.string.button_delete,
                            String.valueOf(getSelectedKeys(HistoryActivity.this).size())));
                }
            }, false, false, false, false, 96, null);
    }

    /**
     * Rebuilds the whole list in listByViewTimestamp order. It runs on every resume and after each
     * clear or delete.
     */
    public final void refreshList() {
        this.adapter.clearItems();
        for (final Article next : ArticleCache.instance.listByViewTimestamp()) {
            try {
                // Each stored article holds its post as JSON, which a new Gson instance parses
                // into a Post.
                final Post fromJson = new Gson().fromJson(next.getData(), Post.class);
                // Seeds the API counter for this post from the stored copy only when none is held
                // yet, so an existing counter is not overwritten.
                if (this.getApi().getCounters().getCounter(fromJson.getKey()).isEmpty()) {
                    getApi().getCounters().putCounter(fromJson.getKey(), fromJson.getCounter());
                }
                this.adapter.addItem(fromJson, -1, true);
            } catch (final Exception ex) {
                // Entries that no longer parse are dropped from the history
                ArticleCache.instance.deleteArticle(next);
            }
        }
        // Empty list: the recycler is hidden (GONE), the empty view is shown, and no
        // edit button is offered.
        if (this.adapter.isEmpty()) {
            final RecyclerView recyclerView = (RecyclerView) this.findCachedView(ViewIds.history_recycler);
            recyclerView.setVisibility(View.GONE);
            AppHelper.instance.setSize((ImageView) this.findCachedView(ViewIds.history_empty_icon), this.getDensityUnit() * 240, this.getDensityUnit() * 173);
            AppHelper.instance.setMargins((ImageView) this.findCachedView(ViewIds.history_empty_icon), 0, this.getDensityUnit() * 48, 0, 0);
            final LinearLayout linearLayout = (LinearLayout) this.findCachedView(ViewIds.history_empty);
            linearLayout.setVisibility(View.VISIBLE);
            final RegularTextView regularTextView = (RegularTextView) this.findCachedView(ViewIds.history_empty_text);
            regularTextView.setText(this.getString(com.mivelor.zodiac.R.string.no_article_in_history));
            AppHelper.instance.setSize((LinearLayout) this.findCachedView(ViewIds.history_empty_button), this.getDensityUnit() * 160, 0);
            AppHelper.instance.setMargins((LinearLayout) this.findCachedView(ViewIds.history_empty_button), 0, this.getDensityUnit() * 40, 0, 0);
            ((LinearLayout) this.findCachedView(ViewIds.history_empty_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    HistoryActivity.this.finish();
                }
            });
            this.configureHeaderButtons(true, false);
            return;
        }
        final LinearLayout linearLayout2 = (LinearLayout) this.findCachedView(ViewIds.history_empty);
        linearLayout2.setVisibility(View.GONE);
        final RecyclerView recyclerView2 = (RecyclerView) this.findCachedView(ViewIds.history_recycler);
        recyclerView2.setVisibility(View.VISIBLE);
        final RecyclerView recyclerView3 = (RecyclerView) this.findCachedView(ViewIds.history_recycler);
        // The adapter, layout manager, fixed size and null item animator are applied again on each
        // non-empty refresh. With no animator, rows change without item animations.
        recyclerView3.setAdapter(this.adapter);
        final RecyclerView recyclerView4 = (RecyclerView) this.findCachedView(ViewIds.history_recycler);
        recyclerView4.setLayoutManager(new LinearLayoutManager(this));
        ((RecyclerView) this.findCachedView(ViewIds.history_recycler)).setHasFixedSize(true);
        final RecyclerView recyclerView5 = (RecyclerView) this.findCachedView(ViewIds.history_recycler);
        recyclerView5.setItemAnimator(null);
        // With content, the header also gets an edit button whose tap toggles edit mode.
        this.configureHeaderButtons(true, true);
        this.setRightButton(com.mivelor.zodiac.R.drawable.ic_edit, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                invokeSuper();
                return Unit.INSTANCE;
            }

            final void invokeSuper() {
                toggleEditModeFromCallback(HistoryActivity.this);
            }
        });
    }

    /**
     * On confirm, the view record is cleared for each article returned by listByViewTimestamp, not
     * only the selected rows. The confirm then leaves edit mode, rebuilds the list and logs
     * "clear_history". The dialog's listener is attached only in edit mode, so the toggle always
     * exits it. Cancel uses the shared no-op.
     */
    public final void showClearAllDialog() {
        final AppHelper instance = AppHelper.instance;
        final String string = this.getString(com.mivelor.zodiac.R.string.dialog_clear_all_article_history);
        final ClearConfirmNoOp instance2 = ClearConfirmNoOp.instance;
        instance.buildDialog(this, null, string, false, com.mivelor.zodiac.R.string.dialog_yes, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                invokeSuper();
                return Unit.INSTANCE;
            }

            final void invokeSuper() {
                for (final Article next : ArticleCache.instance.listByViewTimestamp()) {
                    ArticleCache.instance.clearViews(next);
                }
                toggleEditModeFromCallback(HistoryActivity.this);
                refreshListFromCallback(HistoryActivity.this);
                AnalyticsLogger.INSTANCE.logEventMap("cta_article", kotlin.collections.MapsKt.mapOf(kotlin.TuplesKt.to("action", "clear_history")));
            }
        }, 0, 0, instance2, null, null);
    }

    public final void showDeleteSelectedDialog() {
        // An empty selection shows a short toast and opens no dialog.
        if (selectedKeys.size() == 0) {
            Toast.makeText(this, com.mivelor.zodiac.R.string.toast_no_article_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        final AppHelper instance = AppHelper.instance;
        // The selection size is both the plural quantity and the format argument. With 3 keys
        // selected, the form for 3 is chosen and filled with 3.
        final String quantityString = this.getResources().getQuantityString(com.mivelor.zodiac.R.plurals.remove_selected_article_history, this.selectedKeys.size(), new Object[]{Integer.valueOf(this.selectedKeys.size())});
        final DeleteConfirmNoOp instance2 = DeleteConfirmNoOp.instance;
        instance.buildDialog(this, null, quantityString, false, com.mivelor.zodiac.R.string.dialog_yes, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                invokeSuper();
                return Unit.INSTANCE;
            }

            final void invokeSuper() {
                // The keys are read before toggleEditMode runs, because leaving edit mode clears
                // selectedKeys. In the reverse order nothing would be cleared.
                for (final String next : HistoryActivity.this.selectedKeys) {
                    ArticleCache.instance.clearViewsByKey(next);
                }
                toggleEditModeFromCallback(HistoryActivity.this);
                refreshListFromCallback(HistoryActivity.this);
                AnalyticsLogger.INSTANCE.logEventMap("cta_article", kotlin.collections.MapsKt.mapOf(kotlin.TuplesKt.to("action", "delete_history")));
            }
            }, 0, 0, instance2, null, null);
    }

    /**
     * Entering edit mode writes the current selection count into the delete label, slides the bar
     * in and attaches the clear and delete listeners. Leaving starts the slide-out animation, sets
     * the bar GONE and detaches both listeners, so the dialogs open only in edit mode.
     * toggleExpanded runs on every flip, so the adapter changes mode together with editMode.
     */
    public final void toggleEditMode() {
        // Entering edit mode shows the bottom action bar, leaving it clears the selection
        this.editMode = !this.editMode;
        if (this.editMode) {
            final MediumTextView mediumTextView = (MediumTextView) this.findCachedView(ViewIds.history_delete_text);
            mediumTextView.setText(this.getString(com.mivelor.zodiac.R.string.button_delete, new Object[] { String.valueOf(this.selectedKeys.size()) }));
            final LinearLayout linearLayout = (LinearLayout) this.findCachedView(ViewIds.history_bottom_actionbar);
            linearLayout.setVisibility(View.VISIBLE);
            ((LinearLayout) this.findCachedView(ViewIds.history_bottom_actionbar)).startAnimation(AnimationUtils.loadAnimation(this, com.mivelor.zodiac.R.anim.view_slide_in_up));
            ((LinearLayout) this.findCachedView(ViewIds.history_clear)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    onClearAllClicked(HistoryActivity.this);
                }
            });
            ((LinearLayout) this.findCachedView(ViewIds.history_delete)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    onDeleteClicked(HistoryActivity.this);
                }
            });
        }
        else {
            this.selectedKeys.clear();
            ((LinearLayout) this.findCachedView(ViewIds.history_bottom_actionbar)).startAnimation(AnimationUtils.loadAnimation(this, com.mivelor.zodiac.R.anim.view_slide_out_down));
            final LinearLayout linearLayout2 = (LinearLayout) this.findCachedView(ViewIds.history_bottom_actionbar);
            linearLayout2.setVisibility(View.GONE);
            ((LinearLayout) this.findCachedView(ViewIds.history_clear)).setOnClickListener(null);
            ((LinearLayout) this.findCachedView(ViewIds.history_delete)).setOnClickListener(null);
        }
        this.adapter.toggleExpanded();
    }

    /**
     * Caches view lookups by id; an id whose lookup found nothing is looked up again on each call.
     */
    public View findCachedView(final int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View findViewById = (View) this.viewCache.get(Integer.valueOf(id));
        if (findViewById == null) {
            findViewById = this.findViewById(id);
            this.viewCache.put(Integer.valueOf(id), findViewById);
        }
        return findViewById;
    }

    @Override
    public void navigateBack() {
        if (editMode) {
            this.toggleEditMode();
        }
        else {
            super.navigateBack();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(com.mivelor.zodiac.R.layout.activity_history);
        this.setHeaderTitle(this.getString(com.mivelor.zodiac.R.string.title_history));
        AppHelper.instance.setSize((ImageView) this.findCachedView(ViewIds.history_empty_icon), this.getDensityUnit() * 240, this.getDensityUnit() * 173);
        AppHelper.instance.setMargins((ImageView) this.findCachedView(ViewIds.history_empty_icon), 0, this.getDensityUnit() * 48, 0, 0);
        AppHelper.instance.setMargins((RegularTextView) this.findCachedView(ViewIds.history_empty_text), 0, this.getDensityUnit() * 12, 0, 0);
        AppHelper.instance.setSize((LinearLayout) this.findCachedView(ViewIds.history_empty_button), this.getDensityUnit() * 160, 0);
        AppHelper.instance.setMargins((LinearLayout) this.findCachedView(ViewIds.history_empty_button), 0, this.getDensityUnit() * 32, 0, 0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEventMainThread(final KeyEntry keyEntry) {
        try {
            final int indexOfPost = this.adapter.indexOfPost(keyEntry.getKey());
            if (indexOfPost >= 0) {
                this.adapter.notifyItemChanged(indexOfPost);
            }
        } catch (final Exception ex) {
            AnalyticsLogger.INSTANCE.logThrowable(ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.refreshList();
    }
}
