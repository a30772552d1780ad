package app.ui.comments;

import com.mivelor.zodiac.model.Comment;

import i.n;
import i.u.c.l_2;
import i.u.d.j_2;

/**
 * This is the shared callback for the root row's bind. Accepting a comment does nothing.
 */
public final class RootCommentNoop extends j_2 implements l_2<Comment, n> {

    public static final RootCommentNoop INSTANCE = new RootCommentNoop();

    public RootCommentNoop() {
        super(1);
    }

    @Override
    public n c(Comment it) {
        accept(it);
        return n.a;
    }

    public final void accept(Comment it) {

    }

}
