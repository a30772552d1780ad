/*
 * Backs a RecyclerView feed that mixes posts, comments, messages, polls, trends and photos in one
 * list, with an optional paging footer kept as the last element. Items enter through addItem,
 * which drops duplicates by key and inserts them before the footer. getItemViewType maps each
 * element's class to a view type, and onCreateViewHolder inflates the matching holder.
 * onBindViewHolder wires each card's taps to the open* and select methods. The footer is a
 * ScrollLoadListener whose state the show* methods change and each bind reads; binding one of the
 * last two positions asks it for the next page while it is idle. clearItems drops the footer along
 * with the items, so setLoader must be called again before paging resumes.
 */
package app.ads.mapping;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.mivelor.zodiac.R;
import com.mivelor.zodiac.model.Comment;
import com.mivelor.zodiac.model.article.Post;
import com.mivelor.zodiac.model.message.Message;
import com.mivelor.zodiac.model.message.MessageIdentity;
import com.mivelor.zodiac.model.poll.Poll;
import com.mivelor.zodiac.model.trend.Photo;
import com.mivelor.zodiac.model.trend.Trend;
import com.mivelor.zodiac.view.activity.article.ArticleActivity;
import com.mivelor.zodiac.view.activity.article.GalleryActivity;
import com.mivelor.zodiac.view.activity.comment.CommentDetailActivity;
import com.mivelor.zodiac.view.activity.message.MessageDetailActivity;
import com.mivelor.zodiac.view.activity.poll.PollActivity;
import com.mivelor.zodiac.view.activity.trend.PhotoActivity;
import com.mivelor.zodiac.view.activity.trend.TrendActivity;

import app.analytics.AnalyticsLogger;
import app.analytics.RestrictionManager.RestrictionLevel;
import app.analytics.RestrictionManager;
import app.comment.cache.PostStore;
import app.comment.ui.CommentViewHolder;
import app.ui.activity.BaseActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used to start every detail screen the open* methods launch.
     */
    public final BaseActivity activity;
    /**
     * Called with the item's key on taps of posts, comments, photos, polls and trends, but not
     * messages.
     */
    public final Function1<String, Unit> clickListener;
    /**
     * Receives a post key and the swipe result from article cards.
     */
    public final Function2<String, Boolean, Unit> selectListener;
    /**
     * Holds elements of mixed classes. When a loader is set it stays the last element, which the
     * show* methods and addItem rely on.
     */
    public final List<Object> items;
    /**
     * Null until setLoader runs and again after clearItems; when set, it is also an element of
     * items.
     */
    public ScrollLoadListener loader;
    /**
     * When true, a post at position 0 is bound at the large size.
     */
    public final boolean highlightFirst;
    public final boolean showDividers;
    /**
     * Read on each bind to enable swipe on article cards; toggleExpanded flips it.
     */
    public boolean expanded;
    /**
     * Gates the automatic page request at the end of onBindViewHolder.
     */
    public boolean loadMoreEnabled;

    // Kotlin default-argument constructor: each set bit in mask selects the default for that argument.
    public FeedAdapter(final BaseActivity activity,
                       final Function1 click,
                       final Function2 select,
                       final boolean highlightFirst,
                       final boolean showDividers,
                       final boolean expanded,
                       final boolean loadMoreEnabled,
                       final int mask,
                       final DefaultConstructorMarker marker) {
        // Bit 0x1 (activity) has no default, so the activity is always passed as given. Example:
        // mask 0x66 gives the no-op click and select callbacks and sets expanded and
        // loadMoreEnabled to false, while keeping the given highlightFirst and showDividers.
        this(activity,
                (mask & 0x2) != 0 ? ClickIgnoreLambda.instance : click,
                (mask & 0x4) != 0 ? SelectIgnoreLambda.instance : select,
                (mask & 0x8) != 0 ? false : highlightFirst,
                (mask & 0x10) != 0 ? false : showDividers,
                (mask & 0x20) != 0 ? false : expanded,
                (mask & 0x40) == 0 ? loadMoreEnabled : false);
    }

    public FeedAdapter(final BaseActivity activity,
                       final Function1<? super String, Unit> click,
                       final Function2<? super String, ? super Boolean, Unit> select,
                       final boolean highlightFirst,
                       final boolean showDividers,
                       final boolean expanded,
                       final boolean loadMoreEnabled) {
        super();
        this.activity = activity;
        // Unchecked casts that narrow the wildcard parameter types to the field types.
        this.clickListener = (Function1<String, Unit>) click;
        this.selectListener = (Function2<String, Boolean, Unit>) select;
        this.highlightFirst = highlightFirst;
        this.showDividers = showDividers;
        this.expanded = expanded;
        this.loadMoreEnabled = loadMoreEnabled;
        // Starts empty, so nothing shows until addItem or setLoader adds elements.
        this.items = new ArrayList<>();
    }

    /**
     * Each show* method does nothing until setLoader has been called, and again after clearItems.
     * The state is set before the footer is notified, so the next bind of the footer reads the new
     * state.
     */
    public final void showIdle() {
        if (this.loader != null) {
            final ScrollLoadListener l = this.loader;
            l.setState(ScrollLoadListener.ScrollState.IDLE);
            // size - 1 is the footer's index because setLoader appends it and addItem inserts in
            // front of it.
            notifyItemChanged((this.items.size() - 1));
        }
    }

    public final void showDone() {
        if (this.loader != null) {
            final ScrollLoadListener l = this.loader;
            l.setState(ScrollLoadListener.ScrollState.DONE);
            notifyItemChanged((this.items.size() - 1));
        }
    }

    public final void showFail() {
        if (this.loader != null) {
            final ScrollLoadListener l = this.loader;
            l.setState(ScrollLoadListener.ScrollState.FAIL);
            notifyItemChanged((this.items.size() - 1));
        }
    }

    public final void showBusy() {
        if (this.loader != null) {
            final ScrollLoadListener l = this.loader;
            // BUSY falls into the default branch of the bind switch, so it looks like IDLE. The
            // automatic page request fires only on IDLE, so BUSY stops further requests.
            l.setState(ScrollLoadListener.ScrollState.BUSY);
            notifyItemChanged((this.items.size() - 1));
        }
    }

    /**
     * The footer counts as an element, so this is false once setLoader has run.
     */
    public final boolean isEmpty() {
        return this.items.isEmpty();
    }

    public final void setLoader(final ScrollLoadListener loader) {
        // The state is IDLE before insertion, so the first bind shows loading and the request near
        // the end can fire.
        loader.setState(ScrollLoadListener.ScrollState.IDLE);
        this.loader = loader;
        // Appended at the end; addItem then keeps later items in front of it.
        this.items.add(loader);
        notifyItemInserted((this.items.size() - 1));
    }

    public final void toggleExpanded() {
        this.expanded = (!this.expanded);
        // A full refresh is needed because every article card reads expanded when it is bound to
        // set its swipe.
        notifyDataSetChanged();
    }

    public final void clearItems() {
        this.items.clear();
        // With the reference dropped, the show* methods do nothing and no page is requested until
        // setLoader runs again.
        this.loader = null;
        notifyDataSetChanged();
    }

    // Kotlin default-argument helper: bit 2 defaults n to -1, bit 4 defaults b to true.
    public static void addItem$default(final FeedAdapter feedAdapter, final Object item, int n, boolean b, final int n2,
                                       final Object o2) {
        if ((n2 & 0x2) != 0x0) {
            n = -1;
        }
        if ((n2 & 0x4) != 0x0) {
            b = true;
        }
        feedAdapter.addItem(item, n, b);
    }

    /**
     * n is the wanted index, or -1 for the end of the content. b says whether to notify the
     * adapter; with b false the caller has to refresh the view itself.
     */
    public final void addItem(final Object item, final int n, final boolean b) {
        // A null item is ignored without any notice.
        if (item == null) {
            return;
        }
        // Skip items whose key is already in the list.
        if (item instanceof Post) {
            // The key set is rebuilt from the current list on every call, so each insert scans all
            // elements. Only elements of the same class are compared.
            final Set set = new LinkedHashSet();
            for (Object existing : this.items) {
                if (existing instanceof Post) {
                    set.add(((Post) existing).getKey());
                }
            }
            if (set.contains(((Post) item).getKey())) {
                return;
            }
        }
        if (item instanceof Comment) {
            final Set set = new LinkedHashSet();
            for (Object existing : this.items) {
                if (existing instanceof Comment) {
                    set.add(((Comment) existing).getKey());
                }
            }
            if (set.contains(((Comment) item).getKey())) {
                return;
            }
        }
        if (item instanceof Message) {
            final Set set = new LinkedHashSet();
            for (Object existing : this.items) {
                if (existing instanceof Message) {
                    // Messages are matched by their identity() value rather than a key, through
                    // the set's equals and hashCode.
                    set.add(((Message) existing).identity());
                }
            }
            if (set.contains(((Message) item).identity())) {
                return;
            }
        }
        if (item instanceof Poll) {
            final Set set = new LinkedHashSet();
            for (Object existing : this.items) {
                if (existing instanceof Poll) {
                    set.add(((Poll) existing).getKey());
                }
            }
            if (set.contains(((Poll) item).getKey())) {
                return;
            }
        }
        if (item instanceof Trend) {
            final Set set = new LinkedHashSet();
            for (Object existing : this.items) {
                if (existing instanceof Trend) {
                    set.add(((Trend) existing).getKey());
                }
            }
            if (set.contains(((Trend) item).getKey())) {
                return;
            }
        }
        if (item instanceof Photo) {
            final Set set = new LinkedHashSet();
            for (Object existing : this.items) {
                if (existing instanceof Photo) {
                    set.add(((Photo) existing).getKey());
                }
            }
            if (set.contains(((Photo) item).getKey())) {
                return;
            }
        }
        int n2;
        // When a footer is present the content ends one slot before it, so a new item never lands
        // after the footer.
        if (this.loader != null && !this.items.isEmpty()) {
            n2 = this.items.size() - 1;
        }
        else {
            n2 = this.items.size();
        }
        int v;
        if (n != -1) {
            // An index past the content is clamped to its end. Example: with items [A, B, footer],
            // n2 = 2; n = 1 inserts between A and B, and n = 7 becomes 2, just before the footer.
            v = Math.min(n, n2);
        }
        else {
            v = n2;
        }
        // A negative index other than -1, such as -5, gives min(-5, 2) = -5, which is raised to 0,
        // the front of the list.
        if (v < 0) {
            v = 0;
        }
        this.items.add(v, item);
        if (b) {
            // Only the new slot is announced, so the other rows keep their bound views.
            notifyItemInserted(v);
        }
    }

    /**
     * Looks the key up among Photo elements only and removes the first match. It returns false
     * when no photo has the key or the removal throws. The adapter is not notified here.
     */
    public final boolean removeByKey(final String s) {
        final int indexOfPhoto = this.indexOfPhoto(s);
        if (indexOfPhoto > -1) {
            try {
                this.items.remove(indexOfPhoto);
                return true;
            }
            catch (final Exception exception) {
                // A failure is logged and reported as false instead of being thrown.
                AnalyticsLogger.INSTANCE.logThrowable(exception);
            }
            return false;
        }
        return false;
    }

    /**
     * A linear scan for the first Post whose key equals s, or -1. Intrinsics.areEqual accepts null
     * on either side.
     */
    public final int indexOfPost(final String s) {
        final Iterator<Object> iterator = this.items.iterator();
        while (iterator.hasNext()) {
            final Object entry = iterator.next();
            if (entry instanceof Post && Intrinsics.areEqual(((Post) entry).getKey(), s)) {
                // indexOf returns the first element equal to entry, which is entry's own slot
                // unless an earlier element is equal to it.
                return this.items.indexOf(entry);
            }
        }
        return -1;
    }

    /**
     * The same scan as indexOfPost, limited to Trend elements.
     */
    public final int indexOfTrend(final String s) {
        final Iterator<Object> iterator = this.items.iterator();
        while (iterator.hasNext()) {
            final Object entry = iterator.next();
            if (entry instanceof Trend && Intrinsics.areEqual(((Trend) entry).getKey(), s)) {
                return this.items.indexOf(entry);
            }
        }
        return -1;
    }

    /**
     * The same scan, limited to Photo elements; removeByKey relies on it.
     */
    public final int indexOfPhoto(final String s) {
        final Iterator<Object> iterator = this.items.iterator();
        while (iterator.hasNext()) {
            final Object entry = iterator.next();
            if (entry instanceof Photo && Intrinsics.areEqual(((Photo) entry).getKey(), s)) {
                return this.items.indexOf(entry);
            }
        }
        return -1;
    }

    /**
     * The same scan, limited to Poll elements.
     */
    public final int indexOfPoll(final String s) {
        final Iterator<Object> iterator = this.items.iterator();
        while (iterator.hasNext()) {
            final Object entry = iterator.next();
            if (entry instanceof Poll && Intrinsics.areEqual(((Poll) entry).getKey(), s)) {
                return this.items.indexOf(entry);
            }
        }
        return -1;
    }

    /**
     * The click callback sees the key before the screen opens. The screen gets the key under
     * post_key.
     */
    public final void openPost(final Post post) {
        this.clickListener.invoke(post.getKey());
        final Bundle bundle = new Bundle();
        bundle.putString("post_key", post.getKey());
        // Gallery posts open the gallery screen and other posts the article screen, with the same
        // bundle.
        final Class<?> clazz = (post.getGallery() ? GalleryActivity.class : ArticleActivity.class);
        this.activity.startActivityWithParams(clazz, bundle);
    }

    public final void selectPost(final String s, final boolean selected) {
        this.selectListener.invoke(s, selected);
    }

    /**
     * Only reports the comment key. The detail screen opens through openComment from the reply
     * callback.
     */
    public final void clickComment(final Comment comment) {
        this.clickListener.invoke(comment.getKey());
    }

    /**
     * Unlike the other open methods, this one does not call clickListener. Both the id and the
     * type of the identity are passed on.
     */
    public final void openMessage(final MessageIdentity messageIdentity) {
        final Bundle bundle = new Bundle();
        bundle.putInt("message_id", messageIdentity.getId());
        bundle.putSerializable("message_type", messageIdentity.getType());
        this.activity.startActivityWithParams(MessageDetailActivity.class, bundle);
    }

    public final void openPhoto(final Photo photo) {
        this.clickListener.invoke(photo.getKey());
        final Bundle bundle = new Bundle();
        bundle.putString("photo_key", photo.getKey());
        this.activity.startActivityWithParams(PhotoActivity.class, bundle);
    }

    public final void openPoll(final Poll poll) {
        this.clickListener.invoke(poll.getKey());
        final Bundle bundle = new Bundle();
        bundle.putString("poll_key", poll.getKey());
        this.activity.startActivityWithParams(PollActivity.class, bundle);
    }

    /**
     * The title is passed along with the key, under trend_title.
     */
    public final void openTrend(final Trend trend) {
        this.clickListener.invoke(trend.getKey());
        final Bundle bundle = new Bundle();
        bundle.putString("trend_key", trend.getKey());
        bundle.putString("trend_title", trend.getTitle());
        this.activity.startActivityWithParams(TrendActivity.class, bundle);
    }

    /**
     * comment2 may be null, and then only comment_key is sent. A non-null reply is marked fresh
     * before the screen starts, and its key goes under reply_key.
     */
    public final void openComment(final Comment comment, final Comment comment2) {
        final Bundle bundle = new Bundle();
        bundle.putString("comment_key", comment.getKey());
        if (comment2 != null) {
            comment2.setFresh(true);
            bundle.putString("reply_key", comment2.getKey());
        }
        this.activity.startActivityWithParams(CommentDetailActivity.class, bundle);
    }

    /**
     * Copies post fields onto the card. The comment and like controls both get the post key, and
     * the gallery flag comes with an image count taken from the post's paragraphs.
     */
    public final void bindArticle(final ArticleCardView articleCardView, final Post post) {
        articleCardView.setTitle(post.getTitle());
        articleCardView.setSubtitle(post.getSubtitle());
        articleCardView.setImages(post.getBanner());
        articleCardView.setAuthor(post.getAuthor());
        articleCardView.setAvatar(post.getAvatar());
        articleCardView.setComment(post.getKey());
        articleCardView.setLike(post.getKey());
        articleCardView.setGallery(post.getGallery(), PostStore.helper.countImages(post.getParagraphs()));
    }

    @Override
    public int getItemCount() {
        // Includes the footer when one is set.
        return this.items.size();
    }

    @Override
    public int getItemViewType(final int n) {
        // -1 marks a position out of range or an element of no known class. onCreateViewHolder
        // maps it to the invalid-item layout.
        int n2 = -1;
        final int size = this.items.size();
        if (n >= 0 && size > n) {
            final Object value = this.items.get(n);
            if (value instanceof Post) {
                n2 = 2;
            }
            else if (value instanceof Comment) {
                n2 = 1;
            }
            else if (value instanceof Message) {
                n2 = 3;
            }
            else if (value instanceof Poll) {
                n2 = 4;
            }
            else if (value instanceof Trend) {
                n2 = 5;
            }
            else if (value instanceof Photo) {
                n2 = 6;
            }
            else if (value instanceof ScrollLoadListener) {
                // 99 keeps the footer type apart from the content types 1 to 6.
                n2 = 99;
            }
        }
        return n2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        final LayoutInflater from = LayoutInflater.from(viewGroup.getContext());
        // The parent's measured width goes to each holder. Before the parent has been measured it
        // is 0.
        final int n = viewGroup.getMeasuredWidth();
        RecyclerView.ViewHolder holder;
        // Types 1 to 6 and 99 each have their own layout. Any other value, including -1, gets the
        // invalid-item layout.
        if (viewType != 99) {
            switch (viewType) {
                case 6:
                    final View inflate = from.inflate(R.layout.holder_photo_card, viewGroup, false);
                    final Context context = viewGroup.getContext();
                    return new PhotoViewHolder(context, inflate, n);
                case 5:
                    final View inflate2 = from.inflate(R.layout.holder_trend, viewGroup, false);
                    final Context context2 = viewGroup.getContext();
                    return new TrendViewHolder(context2, inflate2, n);
                case 4:
                    final View inflate3 = from.inflate(R.layout.holder_poll, viewGroup, false);
                    final Context context3 = viewGroup.getContext();
                    return new PollViewHolder(context3, inflate3, n);
                case 3:
                    final View inflate4 = from.inflate(R.layout.holder_message, viewGroup, false);
                    final Context context4 = viewGroup.getContext();
                    return new MessageViewHolder(context4, inflate4, n);
                case 2:
                    View articleView;
                    // The restriction level picks the article layout when the holder is created. A
                    // recycled holder keeps that layout even if the level changes later.
                    if (RestrictionManager.getInstance().getLevel() == RestrictionLevel.FREE) {
                        articleView = from.inflate(R.layout.holder_article_free, viewGroup, false);
                    }
                    else {
                        articleView = from.inflate(R.layout.holder_article_vip, viewGroup, false);
                    }
                    return new ArticleCardView(articleView, n);
                case 1:
                    final View inflate5 = from.inflate(R.layout.recycler_comment_entity, viewGroup, false);
                    holder = new CommentViewHolder(inflate5, false);
                    break;
                default:
                    final View inflate7 = from.inflate(R.layout.holder_invalid_item, viewGroup, false);
                    holder = new ContainerViewHolder(inflate7, n);
                    break;
            }
        }
        else {
            final View inflate6 = from.inflate(R.layout.holder_loader, viewGroup, false);
            holder = new LoadingViewHolder(inflate6, n);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // A position past the end of the list binds nothing.
        if (position >= this.items.size()) {
            return;
        }
        final Object value = this.items.get(position);
        if (value instanceof Post) {
            // Only this branch checks the holder's class. The other branches cast directly and
            // rely on getItemViewType and onCreateViewHolder pairing each class with its holder.
            if (holder instanceof ArticleCardView) {
                // post is captured by the callbacks below. They are recreated on every bind, so a
                // recycled card never acts on the item it showed before.
                final Post post = (Post)value;
                ((ArticleCardView)holder).setContainerColor(R.color.white);
                // Example: with highlightFirst true, a post at position 0 is LARGE and every other
                // post is SMALL; with it false, all posts are SMALL.
                if (position != 0 || !this.highlightFirst) {
                    ((ArticleCardView)holder).setSize(ArticleCardView.ArticleSize.SMALL);
                }
                else {
                    ((ArticleCardView)holder).setSize(ArticleCardView.ArticleSize.LARGE);
                }
                ((ArticleCardView)holder).setOnClickCallback(new Function0<Unit>() {
                    public final void perform() {
                        openPost(post);
                    }

                    @Override
                    public Unit invoke() {
                        this.perform();
                        return Unit.INSTANCE;
                    }
                });
                ((ArticleCardView)holder).setSwipeCallback(new Function1<Boolean, Unit>() {
                    public final void perform(final boolean b) {
                        FeedAdapter.this.selectPost(post.getKey(), b);
                    }

                    @Override
                    public Unit invoke(Boolean o) {
                        this.perform(o);
                        return Unit.INSTANCE;
                    }
                });
                ((ArticleCardView)holder).setDividerVisible(this.showDividers);
                ((ArticleCardView)holder).setSwipeEnabled(this.expanded);
                // Divider visibility above follows showDividers, and swipe follows expanded.
                this.bindArticle((ArticleCardView) holder, post);
            }
        }
        else if (value instanceof Comment) {
            // The first callback reports the tap on the comment. The second opens the detail
            // screen with the reply it receives.
            final Comment comment = (Comment)value;
            ((CommentViewHolder)holder).bind(comment, new Function0<Unit>() {
                public final void perform() {
                    FeedAdapter.this.clickComment(comment);
                }

                @Override
                public Unit invoke() {
                    this.perform();
                    return Unit.INSTANCE;
                }
            }, new Function1<Comment, Unit>() {
                public final void perform(final Comment reply) {
                    openComment(comment, reply);
                }

                @Override
                public Unit invoke(Comment o) {
                    this.perform(o);
                    return Unit.INSTANCE;
                }
            });
        }
        else if (value instanceof Message) {
            final Message message = (Message)value;
            ((MessageViewHolder)holder).bind(message, new Function0<Unit>() {
                public final void perform() {
                    openMessage(message.identity());
                }

                @Override
                public Unit invoke() {
                    this.perform();
                    return Unit.INSTANCE;
                }
            });
        }
        else if (value instanceof Poll) {
            // The poll holder also receives the adapter position.
            final Poll poll = (Poll)value;
            ((PollViewHolder)holder).bindPoll(poll, position, new Function0<Unit>() {
                public final void perform() {
                    openPoll(poll);
                }

                @Override
                public Unit invoke() {
                    this.perform();
                    return Unit.INSTANCE;
                }
            });
        }
        else if (value instanceof Trend) {
            final Trend trend = (Trend)value;
            ((TrendViewHolder)holder).bindTrend(trend, new Function0<Unit>() {
                public final void perform() {
                    openTrend(trend);
                }

                @Override
                public Unit invoke() {
                    this.perform();
                    return Unit.INSTANCE;
                }
            });
        }
        else if (value instanceof Photo) {
            final Photo photo = (Photo)value;
            ((PhotoViewHolder)holder).bindPhoto(photo, false, new Function0<Unit>() {
                public final void perform() {
                    openPhoto(photo);
                }

                @Override
                public Unit invoke() {
                    this.perform();
                    return Unit.INSTANCE;
                }
            });
        }
        else {
            // Elements of an unknown class bind nothing, and their holder keeps the invalid-item
            // layout.
            if (!(value instanceof ScrollLoadListener)) {
                return;
            }
            final LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            // The click listener is replaced on every bind, so a footer that once showed retry
            // loses that action when its state changes. IDLE, BUSY and any other state show the
            // loading view.
            switch (((ScrollLoadListener)value).getState()) {
                case DONE:
                    loadingViewHolder.showEnd();
                    ((LoadingViewHolder)holder).getContainer().setOnClickListener(DoneClickIgnore.instance);
                    break;
                case FAIL:
                    // Tapping the retry view calls triggerLoadMore on this footer.
                    loadingViewHolder.showRetry();
                    ((LoadingViewHolder)holder).getContainer().setOnClickListener(new LoaderRetryClick(value));
                    break;
                default: {
                    loadingViewHolder.showLoading();
                    ((LoadingViewHolder)holder).getContainer().setOnClickListener(IdleClickIgnore.instance);
                    break;
                }
            }
            try {
                final View itemView = holder.itemView;
                final ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
                // In a staggered grid the footer spans every column; other layout managers leave
                // the params as they are.
                if (layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
                    ((StaggeredGridLayoutManager.LayoutParams)layoutParams).setFullSpan(true);
                }
            } catch (Exception e) {
                // A failure here is logged, and the bind still goes on to the page check.
                AnalyticsLogger.INSTANCE.logThrowable(e);
            }
        }
        // Request the next page once binding gets near the end of the list.
        if (this.loadMoreEnabled && this.items.size() > 1 && position > this.items.size() - 3) {
            // Example: with 10 elements, binding position 8 or 9 fires the request, since both are
            // greater than 7. It fires for content rows too, not only the footer, but only while
            // the state is IDLE.
            if (this.loader != null && this.loader.getState() == ScrollLoadListener.ScrollState.IDLE) {
                final ScrollLoadListener loader = this.loader;
                if (loader != null) {
                    loader.triggerLoadMore();
                }
            }
        }
    }
}
