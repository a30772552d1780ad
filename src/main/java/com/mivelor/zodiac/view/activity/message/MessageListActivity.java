/*
 * Shows the user's messages in a recycler list, fed from the message cache and sync state reached
 * through getApi(). onCreate wires up the adapter and calls loadMessages. loadMessages shows
 * cached messages at once when the sync state is loaded, or starts a load otherwise, and installs
 * a load-more callback on the scroll listener. Loaded batches, load failures and single new
 * messages are handled by the @Subscribe methods on the main thread. The header's right button
 * marks every cached message read.
 */
package com.mivelor.zodiac.view.activity.message;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ViewIds;
import app.event.MessageHolder;
import app.event.MessageList;
import app.event.MessageLoadFailed;
import app.event.MessagesClearedEvent;
import app.ui.activity.HeaderActivity;
import app.ads.mapping.FeedAdapter;
import app.ads.mapping.ScrollLoadListener;
import app.analytics.AppHelper;

import com.mivelor.zodiac.R;
import com.mivelor.zodiac.model.message.Message;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class MessageListActivity extends HeaderActivity {
    public MessageListActivity() {

    }

    /**
     * Created lazily by findCachedView; maps view ids to views already found so that repeated
     * lookups skip findViewById.
     */
    public HashMap viewCache;

    /**
     * Clicking a row opens MessageDetailActivity, passing the row's id under the "message_id" key.
     */
    public final FeedAdapter messageAdapter = new FeedAdapter(this, new Function1<String, Unit>() {

        @Override
        public Unit invoke(String id) {
            Intrinsics.checkNotNullParameter(id, "id");
            Bundle b = new Bundle();
            b.putString("message_id", id);
            MessageListActivity.this.startActivityWithParams(MessageDetailActivity.class, b);
            return Unit.INSTANCE;
        }
    }, null, false, false, false, true, 60, null);
    /**
     * Handed to the adapter in loadMessages; its load-more callback is assigned only there.
     */
    public final ScrollLoadListener refresher = new ScrollLoadListener();

    public final FeedAdapter getMessageAdapter() {
        return this.messageAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_message_list);
        this.setHeaderTitleRes(R.string.title_message);
        this.configureHeaderButtons(true, true);
        setRightButton(R.drawable.ic_erase, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                MessageListActivity.this.markAllAsRead();
                return Unit.INSTANCE;
            }
        });
        // After the first lookup the recycler comes from viewCache, so fetching it again for each
        // setting costs only a map lookup.
        RecyclerView recycler = (RecyclerView)this.findCachedView(ViewIds.message_recycler);
        Intrinsics.checkNotNullExpressionValue(recycler, "message_recycler");
        recycler.setAdapter(this.messageAdapter);
        recycler = (RecyclerView)this.findCachedView(ViewIds.message_recycler);
        Intrinsics.checkNotNullExpressionValue(recycler, "message_recycler");
        recycler.setLayoutManager(new LinearLayoutManager(this.getActivityContext()));
        ((RecyclerView)this.findCachedView(ViewIds.message_recycler)).setHasFixedSize(false);
        this.loadMessages();
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public final void onEventMainThread(MessageList event) {
        Intrinsics.checkNotNullParameter(event, "event");
        // Appends the batch; the footer state follows from the batch size in showMessages.
        this.showMessages(event.getMessages());
    }

    public final void showMessages(Message[] messages) {
        for (Message msg : messages) {
            // Mask 2 leaves the second argument to the adapter's default, so the 0 passed here is
            // not used. The new-message handler passes mask 4 instead.
            FeedAdapter.addItem$default(this.messageAdapter, msg, 0, false, 2, null);
        }

        // A batch shorter than 20 is taken as the last one, and an empty array counts as short.
        // For example, 12 messages end in showDone, while exactly 20 leave the footer idle so that
        // scrolling can ask for more.
        if (messages.length < 20) {
            this.messageAdapter.showDone();
        } else {
            this.messageAdapter.showIdle();
        }

    }

    public final void loadMessages() {
        // Clearing first keeps a repeated call from duplicating rows already shown.
        this.messageAdapter.clearItems();
        this.messageAdapter.setLoader(this.refresher);
        if (this.getApi().getMessages().getSyncState().isLoaded()) {
            this.showMessages(this.getApi().getMessages().getMessageCache().getMessages());
            // When the cache holds 20 or more, showMessages leaves the footer idle; this overrides
            // that when the cache says there is nothing more.
            if (!this.getApi().getMessages().getMessageCache().getHasMore()) {
                this.messageAdapter.showDone();
            }
        } else if (!this.getApi().getMessages().getSyncState().isLoading()) {
            this.getApi().getMessages().getSyncState().startLoad();
        }

        this.refresher.setOnLoadMore(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                try {
                    MessageListActivity.this.getMessageAdapter().showBusy();
                } catch (Exception e) {
                    // ignored: the adapter may not be able to show the busy row
                }

                // Starts a load only when none is running and the cache reports more to load, so
                // repeated scroll callbacks never start overlapping loads.
                if (!MessageListActivity.this.getApi().getMessages().getSyncState().isLoading() && MessageListActivity.this.getApi().getMessages().getMessageCache().getHasMore()) {
                    MessageListActivity.this.getApi().getMessages().getSyncState().startLoad();
                }

                return Unit.INSTANCE;
            }
        });
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public final void onEventMainThread(MessageLoadFailed event) {
        Intrinsics.checkNotNullParameter(event, "event");
        this.messageAdapter.showFail();
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public final void onEventMainThread(MessageHolder event) {
        Intrinsics.checkNotNullParameter(event, "event");
        // Mask 4 keeps the explicit 0 as the second argument, so the new message goes in at the
        // top instead of at the default place.
        FeedAdapter.addItem$default(this.messageAdapter, event.getMessage(), 0, false, 4, null);
        // The 300 ms delay lets the insertion settle before scrolling to the top. The list is then
        // placed 150 px up and animated down by 150 px over 150 ms, ending back at y = 0 so the
        // new row slides in.
        AppHelper.instance.runDelayed(300L, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                ((RecyclerView)MessageListActivity.this.findCachedView(ViewIds.message_recycler)).scrollToPosition(0);
                RecyclerView recycler = (RecyclerView)MessageListActivity.this.findCachedView(ViewIds.message_recycler);
                Intrinsics.checkNotNullExpressionValue(recycler, "message_recycler");
                recycler.setY((float)-150);
                ((RecyclerView)MessageListActivity.this.findCachedView(ViewIds.message_recycler)).animate().yBy((float)150).setDuration(150L).start();
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Marks every cached message read. Saving and redrawing happen only if at least one was
     * unread. The MessagesClearedEvent and the toast are always sent, even for an empty cache.
     */
    public final void markAllAsRead() {
        Message[] messages = this.getApi().getMessages().getMessageCache().getMessages();

        boolean changed = false;
        // Every message is marked, not only unread ones; changed records whether any was unread
        // beforehand.
        for (Message msg : messages) {
            if (!msg.read()) {
                changed = true;
            }

            msg.markAsRead();
        }

        if (changed) {
            this.getApi().getMessages().getSyncState().save();
            this.messageAdapter.notifyDataSetChanged();
        }

        EventBus.getDefault().post(new MessagesClearedEvent());
        Toast.makeText(this, this.getString(R.string.toast_all_message_read), Toast.LENGTH_SHORT).show();
    }

    /**
     * A failed lookup stores null, but the null reads back as a miss, so a missing view is
     * searched for again on every call.
     */
    public View findCachedView(int viewId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View)this.viewCache.get(viewId);
        if (view == null) {
            view = this.findViewById(viewId);
            this.viewCache.put(viewId, view);
        }

        return view;
    }
}
