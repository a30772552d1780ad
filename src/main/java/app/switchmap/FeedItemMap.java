package app.switchmap;

import app.horoscope.core.feed.FeedItem;
import app.horoscope.core.model.ImageSize;
import app.horoscope.core.util.ApiResponse;

/**
 * Ordinal-to-case tables for switches over {@link FeedItem.Type}, {@link ApiResponse.Status}
 * and {@link ImageSize}.
 */
public final class FeedItemMap{
    /**
     * Case numbers start at 1, so an unlisted ordinal, left at 0 by the array allocation, never
     * matches a listed case. The tables are filled at class initialisation from ordinal(), so
     * reordering an enum does not change any case number.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[FeedItem.Type.values().length];
    public static final int[] $EnumSwitchMapping$1;
    public static final int[] $EnumSwitchMapping$2;
    public static final int[] $EnumSwitchMapping$3;
    public static final int[] $EnumSwitchMapping$4;
    public static final int[] $EnumSwitchMapping$5;

    static {
        $EnumSwitchMapping$0[FeedItem.Type.HOROSCOPE.ordinal()] = 1;
        $EnumSwitchMapping$0[FeedItem.Type.POST.ordinal()] = 2;
        $EnumSwitchMapping$0[FeedItem.Type.POLL.ordinal()] = 3;
        $EnumSwitchMapping$0[FeedItem.Type.COMMENT_REPLY.ordinal()] = 4;
        $EnumSwitchMapping$0[FeedItem.Type.COMMENT_LIKE.ordinal()] = 5;
        $EnumSwitchMapping$0[FeedItem.Type.PHOTO_COMMENT.ordinal()] = 6;
        $EnumSwitchMapping$0[FeedItem.Type.PHOTO_LIKE.ordinal()] = 7;
        $EnumSwitchMapping$0[FeedItem.Type.FEEDBACK.ordinal()] = 8;
        // Only HOROSCOPE, POST and POLL are listed here. The other five types read 0.
        $EnumSwitchMapping$1 = new int[FeedItem.Type.values().length];
        $EnumSwitchMapping$1[FeedItem.Type.HOROSCOPE.ordinal()] = 1;
        $EnumSwitchMapping$1[FeedItem.Type.POST.ordinal()] = 2;
        $EnumSwitchMapping$1[FeedItem.Type.POLL.ordinal()] = 3;
        // Only CLIENT_TOO_OLD and SUCC are listed. Any other status reads 0.
        $EnumSwitchMapping$2 = new int[ApiResponse.Status.values().length];
        $EnumSwitchMapping$2[ApiResponse.Status.CLIENT_TOO_OLD.ordinal()] = 1;
        $EnumSwitchMapping$2[ApiResponse.Status.SUCC.ordinal()] = 2;
        // The three ImageSize tables hold the same numbers: NORMAL 1, LARGE 2, XLARGE 3.
        $EnumSwitchMapping$3 = new int[ImageSize.values().length];
        $EnumSwitchMapping$3[ImageSize.NORMAL.ordinal()] = 1;
        $EnumSwitchMapping$3[ImageSize.LARGE.ordinal()] = 2;
        $EnumSwitchMapping$3[ImageSize.XLARGE.ordinal()] = 3;
        $EnumSwitchMapping$4 = new int[ImageSize.values().length];
        $EnumSwitchMapping$4[ImageSize.NORMAL.ordinal()] = 1;
        $EnumSwitchMapping$4[ImageSize.LARGE.ordinal()] = 2;
        $EnumSwitchMapping$4[ImageSize.XLARGE.ordinal()] = 3;
        $EnumSwitchMapping$5 = new int[ImageSize.values().length];
        $EnumSwitchMapping$5[ImageSize.NORMAL.ordinal()] = 1;
        $EnumSwitchMapping$5[ImageSize.LARGE.ordinal()] = 2;
        $EnumSwitchMapping$5[ImageSize.XLARGE.ordinal()] = 3;
    }
}
