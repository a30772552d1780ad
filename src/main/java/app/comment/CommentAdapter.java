/*
 * Shows a comment screen in a RecyclerView from one mixed list: a content item (Post, Poll or
 * Photo), a CommentFlags header, Comment entries and a CommentLoader. getItemViewType turns each
 * item's class into a code, onCreateViewHolder turns that code into a layout and holder, and
 * onBindViewHolder casts the holder back by the same class, so the three must stay in step. Each
 * bind creates small function objects that forward taps, votes, retries and replies to the
 * CommentListener. Non-comment items go through appendItem; comments go through insertComment or
 * insertComments, which place them by position.
 */
package app.comment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AnalyticsLogger;
import app.comment.ui.ArticleHolder;
import app.comment.ui.BaseHolder;
import app.comment.ui.CommentHeaderHolder;
import app.comment.ui.CommentViewHolder;
import app.comment.ui.LoaderHolder;
import app.comment.ui.PhotoHolder;
import app.comment.ui.PollViewHolder;

import com.mivelor.zodiac.R;
import com.mivelor.zodiac.model.Comment;
import com.mivelor.zodiac.model.article.Post;
import com.mivelor.zodiac.model.poll.Poll;
import com.mivelor.zodiac.model.trend.Action;
import com.mivelor.zodiac.model.trend.Photo;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class CommentAdapter extends RecyclerView.Adapter<BaseHolder> {

    /**
     * Receives every event forwarded by the action objects built in onBindViewHolder, plus
     * onNearEnd.
     */
    public final CommentListener listener;
    /**
     * Public and mutable. removeComments replaces the list object, so outside code holding the old
     * reference keeps stale items. The insert methods' index math expects content and header first
     * and the loader last.
     */
    public List<Object> items = new ArrayList<>();
    /**
     * Set by appendItem the first time each kind is added, so a second content item, header or
     * loader is dropped; removeComments leaves them unchanged. hasLoader also gates onNearEnd and
     * shifts insert positions in short lists.
     */
    public boolean hasContent, hasHeader, hasLoader;

    public CommentAdapter(@NonNull CommentListener listener) {
        this.listener = listener;
    }

    @NonNull public CommentListener getListener() {
        return listener;
    }

    /**
     * Builds the holder for a code from getItemViewType: 11 Post, 21 Poll, 41 Photo, 31 header, 32
     * comment, 33 loader. Code 0, returned for unknown items, lands in the default branch and
     * throws.
     */
    @Override
    @NonNull public BaseHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        final View view;
        BaseHolder holder;
        // The parent's measured width is passed only to ArticleHolder, and it is 0 before the
        // parent has been measured.
        int width = parent.getMeasuredWidth();
        switch (viewType) {
            case 11: {
                view = inflater.inflate(R.layout.recycler_content_article, parent, false);
                holder = new ArticleHolder(view, width);
                break;
            }
            case 21: {
                view = inflater.inflate(R.layout.recycler_content_poll, parent, false);
                holder = new PollViewHolder(view);
                break;
            }
            case 41: {
                view = inflater.inflate(R.layout.recycler_content_photo, parent, false);
                holder = new PhotoHolder(view);
                break;
            }
            case 31: {
                view = inflater.inflate(R.layout.recycler_comment_header, parent, false);
                holder = new CommentHeaderHolder(view);
                break;
            }
            case 32: {
                view = inflater.inflate(R.layout.recycler_comment_entity, parent, false);
                // Not nested, so the replies are shown
                holder = new CommentViewHolder(view, false);
                break;
            }
            case 33: {
                view = inflater.inflate(R.layout.recycler_comment_loader, parent, false);
                holder = new LoaderHolder(view);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown view type " + viewType);
        }
        return holder;
    }

    /**
     * Ignores positions past the end. Otherwise it casts the holder by the item's class, which
     * matches the holder onCreateViewHolder made for that class, and binds it with fresh action
     * objects.
     */
    @Override
    public void onBindViewHolder(@NonNull BaseHolder holder, int position) {
        if (position >= items.size()) return;

        Object item = items.get(position);
        if (item instanceof Post) {
            ((ArticleHolder) holder).bind((Post) item, new ArticleClickAction());
        } else if (item instanceof Poll) {
            ((PollViewHolder) holder).bindPoll((Poll) item, new PollVoteAction());
        } else if (item instanceof Photo) {
            ((PhotoHolder) holder).bind((Photo) item, new PhotoActionHandler());
        } else if (item instanceof CommentFlags) {
            ((CommentHeaderHolder) holder).bind((CommentFlags) item, new HeaderClickAction());
        } else if (item instanceof Comment) {
            CommentViewHolder commentHolder = (CommentViewHolder) holder;
            Comment comment = (Comment) item;
            commentHolder.bind(comment, new CommentClickAction(comment), new CommentReplyAction(comment));

            // A fresh comment gets the transition highlight and an action that clears its fresh
            // flag. Other comments get a white background explicitly, so a holder reused from a
            // fresh comment is reset.
            if (comment.getFresh()) {
                commentHolder.showMessage(R.drawable.transition_comment, new CommentFreshResetAction(comment));
            } else {
                commentHolder.setBackgroundColorRes(R.color.white);
            }
        } else if (item instanceof CommentLoader) {
            ((LoaderHolder) holder).bind((CommentLoader) item, new RetryAction(), new LoadMoreAction());
        } else {
            // Items of any other class are left unbound and do not trigger onNearEnd.
            return;
        }

        // Fires for the last two positions while a loader exists. Example: with 10 items, binding
        // position 8 or 9 calls onNearEnd, and each such bind calls it again.
        if (hasLoader && position > items.size() - 3) {
            listener.onNearEnd();
        }
    }

    /**
     * Returns 0 for out-of-range positions and unknown classes, a code onCreateViewHolder rejects.
     */
    @Override
    public int getItemViewType(int position) {
        if (position < 0 || items.size() <= position) {
            return 0;
        }

        Object item = items.get(position);
        if (item instanceof Post) {
            return 11;
        } else if (item instanceof Poll) {
            return 21;
        } else if (item instanceof Photo) {
            return 41;
        } else if (item instanceof CommentFlags) {
            return 31;
        } else if (item instanceof Comment) {
            return 32;
        } else if (item instanceof CommentLoader) {
            return 33;
        }

        return 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Adds a non-comment item at the end. Post, Poll and Photo share hasContent, so once any one
     * is added the others are silently ignored; likewise only the first header and loader count.
     * Items of other classes are always appended.
     */
    public void appendItem(@NonNull Object item) {
        if (item instanceof Comment) {
            throw new IllegalArgumentException("comment must not be appended, use insert instead.");
        } else if (item instanceof Post) {
            if (hasContent) return; else hasContent = true;
        } else if (item instanceof Poll) {
            if (hasContent) return; else hasContent = true;
        } else if (item instanceof Photo) {
            if (hasContent) return; else hasContent = true;
        } else if (item instanceof CommentFlags) {
            if (hasHeader) return; else hasHeader = true;
        } else if (item instanceof CommentLoader) {
            if (hasLoader) return; else hasLoader = true;
        }

        items.add(item);
        // Notification failures are logged instead of propagated, and the item stays in the list.
        try {
            notifyItemInserted(items.size() - 1);
        } catch (Exception e) {
            AnalyticsLogger.logThrowable(e);
        }
    }

    /**
     * Returns the incoming comments whose key matches no comment already in items, in their
     * original order. Keys come only from existing items, so two incoming comments with the same
     * key are both kept.
     */
    public List<Comment> filterNewComments(Comment[] comments) {
        List<Comment> filteredComments = new ArrayList<>();
        Set<String> keys = new LinkedHashSet<>();
        for (Object item : items) {
            if (item instanceof Comment) {
                keys.add(((Comment) item).getKey());
            }
        }
        for (Comment comment : comments) {
            if (keys.contains(comment.getKey())) {
                continue;
            }
            filteredComments.add(comment);
        }
        return filteredComments;
    }

    /**
     * Puts one comment at position 2, right after the first two items, so with content and header
     * in place it lands at the top of the comments. Example: [post, header, c1, loader] becomes
     * [post, header, new, c1, loader].
     */
    public void insertComment(@NonNull Comment comment) {
        int index = items.size() < 3 ? items.size() : 2;
        if (items.size() < 3) {
            // we probably inserted comments while adapter is not fully setup
            AnalyticsLogger.logThrowable(new IllegalStateException("insert comments while adapter not fully setup"));
            // With fewer than three items, the comment goes to the end, or one slot earlier when a
            // loader exists: [header, loader] gives index 1, before the loader.
            if (hasLoader) index--;
        }
        // Clamps to 0, since an empty list with hasLoader set would otherwise give -1.
        index = Math.max(0, index);

        items.add(index, comment);
        try {
            notifyItemInserted(index);
        } catch (Exception e) {
            AnalyticsLogger.logThrowable(e);
        }
    }

    /**
     * Adds only comments not already present, just before the last item, so with the loader last
     * they follow the existing comments. Example: [post, header, c1, loader] plus c2 gives [post,
     * header, c1, c2, loader]. Short lists follow the same end-or-before-loader rule as
     * insertComment.
     */
    public void insertComments(@NonNull Comment[] comments) {
        List<Comment> filterNewComments = filterNewComments(comments);

        int index = items.size() < 3 ? items.size() : items.size() - 1;
        if (items.size() < 3) {
            // we probably inserted comments while adapter is not fully setup
            AnalyticsLogger.logThrowable(new IllegalStateException("insert comments while adapter not fully setup"));
            if (hasLoader) index--;
        }
        index = Math.max(0, index);
        items.addAll(index, filterNewComments);

        try {
            // When every incoming comment was a duplicate, the range count is 0.
            notifyItemRangeInserted(index, filterNewComments.size());
        } catch (Exception e) {
            AnalyticsLogger.logThrowable(e);
        }
    }


    /**
     * Matches by key with null-safe equality, then looks up the item's position with indexOf,
     * which compares by equals and returns the first equal entry. Returns -1 when no comment has
     * that key.
     */
    public int indexOfComment(@NonNull Comment comment) {
        for (Object item : items) {
            if (item instanceof Comment && Intrinsics.areEqual(((Comment) item).getKey(), comment.getKey())) {
                return items.indexOf(item);
            }
        }
        return -1;
    }


    /**
     * Keeps every non-comment item in its order and replaces the list object; the content, header
     * and loader flags stay as they were.
     */
    public void removeComments() {
        List<Object> filterComments = new ArrayList<>();
        for (int i = 0, size = items.size(); i < size; i++) {
            Object item = items.get(i);
            if (item instanceof Comment) continue;

            filterComments.add(item);
        }
        items = filterComments;
        // Unlike the other notifications, this one is not wrapped in a try block, so an exception
        // here reaches the caller.
        notifyDataSetChanged();
    }

    /**
     * Finds the item by equals and redraws that row; an item not in the list is ignored.
     */
    public void refreshItem(@NonNull Object item) {
        int index = items.indexOf(item);
        if (index > -1) {
            try {
                notifyItemChanged(index);
            } catch (Exception e) {
                AnalyticsLogger.logThrowable(e);
            }
        }
    }

    /**
     * Each action class below is an inner object that forwards one UI event to listener; the
     * number passed to super is the function's argument count.
     */
    final class RetryAction extends Lambda<Unit> implements Function0<Unit> {
        RetryAction() {
            super(0);
        }

        @Override
        public Unit invoke() {
            perform();
            return Unit.INSTANCE;
        }

        public final void perform() {
            listener.onRetry();
        }
    }

    final class LoadMoreAction extends Lambda<Unit> implements Function0<Unit> {
        LoadMoreAction() {
            super(0);
        }

        @Override
        public Unit invoke() {
            perform();
            return Unit.INSTANCE;
        }

        public final void perform() {
            listener.onLoadMore();
        }
    }

    /**
     * Clears the comment's fresh flag in the model only. The adapter is not notified, so the row
     * switches to white on its next bind.
     */
    public final class CommentFreshResetAction extends Lambda<Unit> implements Function0<Unit> {
        private final Comment comment;

        CommentFreshResetAction(Comment comment) {
            super(0);
            this.comment = comment;
        }

        @Override
        public Unit invoke() {
            perform();
            return Unit.INSTANCE;
        }

        private void perform() {
            comment.setFresh(false);
        }
    }

    /**
     * Captures the comment bound to the row as to, and passes it along with the comment supplied
     * by the holder to onCommentReplied.
     */
    public final class CommentReplyAction extends Lambda<Unit> implements Function1<Comment, Unit> {
        private final Comment to;

        CommentReplyAction(Comment to) {
            super(1);
            this.to = to;
        }

        @Override
        public Unit invoke(Comment comment) {
            perform(comment);
            return Unit.INSTANCE;
        }

        public void perform(Comment comment) {
            listener.onCommentReplied(to, comment);
        }
    }

    public final class CommentClickAction extends Lambda<Unit> implements Function0<Unit> {
        private final Comment comment;

        CommentClickAction(Comment comment) {
            super(0);
            this.comment = comment;
        }

        @Override
        public Unit invoke() {
            perform();
            return Unit.INSTANCE;
        }
        private void perform() {
            listener.onCommentClicked(comment);
        }
    }

    public final class PhotoActionHandler extends Lambda<Unit> implements Function1<Action, Unit> {
        PhotoActionHandler() {
            super(1);
        }

        @Override
        public Unit invoke(Action action) {
            perform(action);
            return Unit.INSTANCE;
        }
        public final void perform(@NonNull Action action) {
            listener.onPhotoAction(action);
        }
    }

    /**
     * Forwards the poll message and the holder's completion callback unchanged to onPollVote;
     * whether the callback runs is up to the listener.
     */
    public final class PollVoteAction extends Lambda<Unit> implements Function2<String, Function0<Unit>, Unit> {
        PollVoteAction() {
            super(2);
        }

        public final void perform(@NonNull String message, @NonNull Function0<Unit> callback) {
            listener.onPollVote(message, callback);
        }

        @Override
        public Unit invoke(String message, Function0<Unit> callback) {
            perform(message, callback);
            return Unit.INSTANCE;
        }
    }

    public final class ArticleClickAction extends Lambda<Unit> implements Function0<Unit> {
        ArticleClickAction() {
            super(0);
        }

        @Override
        public Unit invoke() {
            perform();
            return Unit.INSTANCE;
        }
        public final void perform() {
            listener.onArticleClicked();
        }
    }

    public final class HeaderClickAction extends Lambda<Unit> implements Function0<Unit> {
        HeaderClickAction() {
            super(0);
        }

        @Override
        public Unit invoke() {
            perform();
            return Unit.INSTANCE;
        }
        public final void perform() {
            listener.onHeaderClicked();
        }
    }
}
