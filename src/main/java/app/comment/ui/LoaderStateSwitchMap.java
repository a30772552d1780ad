/*
 * Maps each CommentLoader.State ordinal to 1 through 6 in the order IDLE, LOAD, END, FAIL, EMPTY,
 * CLOSED, which matches the case order in LoaderHolder.bind. Unlisted slots stay 0.
 */
package app.comment.ui;

import app.comment.CommentLoader;

// Ordinal-to-case table for the switch over the loader state in LoaderHolder.
public final class LoaderStateSwitchMap {
    public static final int[] $EnumSwitchMapping$0 = new int[CommentLoader.State.values().length];

    static {
        $EnumSwitchMapping$0[CommentLoader.State.IDLE.ordinal()] = 1;
        $EnumSwitchMapping$0[CommentLoader.State.LOAD.ordinal()] = 2;
        $EnumSwitchMapping$0[CommentLoader.State.END.ordinal()] = 3;
        $EnumSwitchMapping$0[CommentLoader.State.FAIL.ordinal()] = 4;
        $EnumSwitchMapping$0[CommentLoader.State.EMPTY.ordinal()] = 5;
        $EnumSwitchMapping$0[CommentLoader.State.CLOSED.ordinal()] = 6;
    }
}
