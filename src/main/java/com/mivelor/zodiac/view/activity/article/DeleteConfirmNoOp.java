package com.mivelor.zodiac.view.activity.article;

import i.n;
import i.u.c.a_2;
import i.u.d.j_2;

// Cancel action of the "delete selected" dialog; does nothing
public final class DeleteConfirmNoOp extends j_2 implements a_2<n> {
    /**
     * One shared instance serves every dialog, since the object holds no state.
     */
    public static final DeleteConfirmNoOp instance;

    public final void noOp() {
    }

    @Override
    public n invoke() {
        this.noOp();
        return n.a;
    }

    static {
        instance = new DeleteConfirmNoOp();
    }

    public DeleteConfirmNoOp() {
        super(0);
    }
}
