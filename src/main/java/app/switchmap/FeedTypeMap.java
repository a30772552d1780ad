package app.switchmap;

import app.horoscope.core.feed.FeedItem;
import app.horoscope.core.util.ApiResponse;

/**
 * Ordinal-to-case tables for switches over {@link FeedItem.Type} and {@link ApiResponse.Status}.
 */
public final class FeedTypeMap{
    /**
     * Same numbering as the first table in FeedItemMap, but a separate class and array.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[FeedItem.Type.values().length];
    public static final int[] $EnumSwitchMapping$1;

    static {
        $EnumSwitchMapping$0[FeedItem.Type.HOROSCOPE.ordinal()] = 1;
        $EnumSwitchMapping$0[FeedItem.Type.POST.ordinal()] = 2;
        $EnumSwitchMapping$0[FeedItem.Type.POLL.ordinal()] = 3;
        $EnumSwitchMapping$0[FeedItem.Type.COMMENT_REPLY.ordinal()] = 4;
        $EnumSwitchMapping$0[FeedItem.Type.COMMENT_LIKE.ordinal()] = 5;
        $EnumSwitchMapping$0[FeedItem.Type.PHOTO_COMMENT.ordinal()] = 6;
        $EnumSwitchMapping$0[FeedItem.Type.PHOTO_LIKE.ordinal()] = 7;
        $EnumSwitchMapping$0[FeedItem.Type.FEEDBACK.ordinal()] = 8;
        // Only CLIENT_TOO_OLD is listed. Unlike in FeedItemMap, SUCC is not listed and reads 0, as
        // does every other status.
        $EnumSwitchMapping$1 = new int[ApiResponse.Status.values().length];
        $EnumSwitchMapping$1[ApiResponse.Status.CLIENT_TOO_OLD.ordinal()] = 1;
    }
}
