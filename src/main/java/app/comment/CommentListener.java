/*
 * Receives the events CommentAdapter forwards from its rows. Only onCommentClicked must be
 * implemented; every other method defaults to doing nothing.
 */
package app.comment;

import androidx.annotation.NonNull;

import com.mivelor.zodiac.model.Comment;
import com.mivelor.zodiac.model.trend.Action;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface CommentListener {

    default void onPollVote(@NonNull String message, @NonNull Function0<Unit> callback) {
    }

    default void onPhotoAction(@NonNull Action action) {
    }

    default void onRetry() {
    }

    default void onLoadMore() {
    }

    /**
     * Called from onBindViewHolder each time one of the last two positions is bound while a loader
     * is present, so it can fire several times in a row.
     */
    default void onNearEnd() {
    }

    void onCommentClicked(Comment comment);

    default void onHeaderClicked() {
    }

    default void onCommentReplied(@NonNull Comment to, Comment comment) {
    }

    default void onArticleClicked() {
    }
}
