/*
 * One-argument callback that ignores its Comment and returns Unit. CommentAdapter passes its
 * shared INSTANCE as the third bind argument for reply rows.
 */
package app.ui.comments;

import com.mivelor.zodiac.model.Comment;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ReplyCommentNoop extends Lambda<Unit> implements Function1<Comment, Unit> {

    public static final ReplyCommentNoop INSTANCE = new ReplyCommentNoop();

    public ReplyCommentNoop() {
        // The 1 passed to Lambda is this function's arity.
        super(1);
    }

    @Override
    public Unit invoke(Comment it) {
        accept(it);
        return Unit.INSTANCE;
    }

    public final void accept(Comment it) {

    }

}
