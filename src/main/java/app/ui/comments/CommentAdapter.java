/*
 * RecyclerView adapter that shows one root comment at position 0 and its replies from position 1
 * onward, so each reply's list index is one less than its adapter position. Replies arrive through
 * insertReply or addReplies, and addReplies drops any whose key is already held. Binding routes
 * clicks on every row to the shared CommentListener, and fresh replies play a highlight whose
 * callback clears their fresh flag.
 */
package app.ui.comments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AnalyticsLogger;
import app.comment.CommentListener;
import app.comment.ui.BaseHolder;
import app.comment.ui.CommentViewHolder;

import com.mivelor.zodiac.R;
import com.mivelor.zodiac.model.Comment;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class CommentAdapter extends RecyclerView.Adapter<BaseHolder> {

    /**
     * Returned by getItemViewType for positions past the replies; onCreateViewHolder rejects it
     * with an exception.
     */
    private static final int VIEW_TYPE_OUT_OF_RANGE = 0;

    private static final int VIEW_TYPE_ROOT = 1;

    private static final int VIEW_TYPE_REPLY = 2;

    public final Comment root;

    /**
     * Replies in display order; the reply at index i is shown at adapter position i + 1. The list
     * starts empty.
     */
    public final List<Comment> replies;

    public final CommentListener listener;

    public CommentAdapter(Comment original, CommentListener listener) {
        super();
        this.root = original;
        this.listener = listener;
        replies = new ArrayList<>();
    }

    public final int insertReply(Comment reply, int index) {
        // Clamps the index into 0..size: with 3 replies, an index of 10 appends at 3 and an index
        // of -2 inserts at 0. The return value is the list index, which is one less than the
        // adapter position.
        int pos = Math.min(Math.max(0, index), replies.size());
        replies.add(pos, reply);
        notifyDataSetChanged();
        return pos;
    }

    public final void addReplies(final Comment[] replies) {
        final List<Comment> filtered = filterNewComments(replies);
        int offset = this.replies.size();
        this.replies.addAll(filtered);
        try {
            // The +1 skips the root row: with 3 replies held and 2 new ones, rows 4 and 5 are
            // announced. An exception from the notification is logged and not rethrown, and the
            // list has already been extended when it happens.
            notifyItemRangeInserted(offset + 1, filtered.size());
        } catch (Exception e) {
            AnalyticsLogger.INSTANCE.logThrowable(e);
        }
    }

    // Adapter position of the reply with the given key; the root comment occupies position 0.
    public final int indexOfReply(String key) {
        for (Comment c : replies) {
            if (Objects.equals(c.getKey(), key)) {
                return replies.indexOf(c) + 1;
            }
        }
        // When no key matches, the result is 0, the same value as the root's position.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_TYPE_ROOT;
        } else if (position - 1 > replies.size()) {
            return VIEW_TYPE_OUT_OF_RANGE;
        } else {
            return VIEW_TYPE_REPLY;
        }
    }

    @Override
    public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        int layoutResId;
        switch (viewType) {
            case VIEW_TYPE_ROOT:
            case VIEW_TYPE_REPLY:
                layoutResId = R.layout.recycler_comment_entity;
                break;
            default:
                // Reached for VIEW_TYPE_OUT_OF_RANGE, because both valid types share one layout.
                throw new IllegalArgumentException("unknown view type " + viewType);
        }
        View v = inflater.inflate(layoutResId, parent, false);
        return new CommentViewHolder(v, true);
    }

    @Override
    public void onBindViewHolder(BaseHolder holder, int position) {
        if (position == 0) {
            CommentViewHolder vh = (CommentViewHolder) holder;
            vh.bind(
                    this.root, new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            listener.onCommentClicked(root);
                            return Unit.INSTANCE;
                        }
                    }, RootCommentNoop.INSTANCE
            );
            vh.setBackgroundColorRes(R.color.white);
        } else {
            final Comment current = CollectionsKt.getOrNull(replies, position - 1);
            // getOrNull returns null for a position beyond the replies, so such a row is left
            // unbound.
            if (current == null) return;
            CommentViewHolder vh = (CommentViewHolder) holder;
            vh.bind(
                    current, new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            listener.onCommentClicked(current);
                            return Unit.INSTANCE;
                        }
                    }, ReplyCommentNoop.INSTANCE
            );
            // A fresh reply shows the transition drawable and clears its own flag in the callback,
            // so a later rebind takes the else branch and gets the plain reply color.
            if (current.getFresh()) {
                vh.showMessage(
                        R.drawable.transition_reply_none_radius, new Function0<Unit>() {
                            @Override
                            public Unit invoke() {
                                current.setFresh(false);
                                return Unit.INSTANCE;
                            }
                        }
                );
            } else {
                vh.setBackgroundColorRes(R.color.comment_reply_background_color);
            }
        }
    }

    @Override
    public int getItemCount() {
        return replies.size() + 1;
    }

    // Keeps only the comments whose keys are not already in the list.
    public final List<Comment> filterNewComments(final Comment[] newComments) {
        final List<Comment> filtered = new ArrayList<>();
        // Keys of the replies already held. New comments are checked only against these, so two
        // entries with the same new key in one array both pass. An empty array returns an empty
        // list.
        final Set<String> existingKeys = new LinkedHashSet<>();
        for (Comment existingComment : replies) {
            existingKeys.add(existingComment.getKey());
        }
        for (Comment newComment : newComments) {
            if (!existingKeys.contains(newComment.getKey())) {
                filtered.add(newComment);
            }
        }
        return filtered;
    }

    public final CommentListener getListener() {
        return listener;
    }

}
