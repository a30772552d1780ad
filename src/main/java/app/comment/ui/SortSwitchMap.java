package app.comment.ui;

import app.model.SortOrder;

// Ordinal-to-case table for the switch over SortOrder in CommentHeaderHolder.
public final class SortSwitchMap {
    /**
     * TIME maps to 1 and LIKES to 2. Any other SortOrder ordinal stays 0 and matches no case.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[SortOrder.values().length];

    static {
        $EnumSwitchMapping$0[SortOrder.TIME.ordinal()] = 1;
        $EnumSwitchMapping$0[SortOrder.LIKES.ordinal()] = 2;
    }
}
