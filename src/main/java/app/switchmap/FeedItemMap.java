/*
 * Six ordinal-indexed tables, each sized by its enum's values().length so that every constant's
 * ordinal is a valid index. Listed constants get case numbers from 1 up, and unlisted ones read 0.
 * The static block fills the tables in order, after the initializer of $EnumSwitchMapping$0 has
 * created its array.
 */
package app.switchmap;

import app.notify.TopicSubscriber;
import app.model.TextSize;
import app.analytics.ApiClient;

/**
 * Ordinal-to-case tables for switches over {@link TopicSubscriber.TopicType}, {@link ApiClient.ResultStatus}
 * and {@link TextSize}.
 */
public final class FeedItemMap{
    public static final int[] $EnumSwitchMapping$0 = new int[TopicSubscriber.TopicType.values().length];
    public static final int[] $EnumSwitchMapping$1;
    public static final int[] $EnumSwitchMapping$2;
    public static final int[] $EnumSwitchMapping$3;
    public static final int[] $EnumSwitchMapping$4;
    public static final int[] $EnumSwitchMapping$5;

    static {
        // Numbers run 1 to 8 in the order listed, so HOROSCOPE reads 1 and FEEDBACK reads 8,
        // whatever their ordinals are.
        $EnumSwitchMapping$0[TopicSubscriber.TopicType.HOROSCOPE.ordinal()] = 1;
        $EnumSwitchMapping$0[TopicSubscriber.TopicType.POST.ordinal()] = 2;
        $EnumSwitchMapping$0[TopicSubscriber.TopicType.POLL.ordinal()] = 3;
        $EnumSwitchMapping$0[TopicSubscriber.TopicType.COMMENT_REPLY.ordinal()] = 4;
        $EnumSwitchMapping$0[TopicSubscriber.TopicType.COMMENT_LIKE.ordinal()] = 5;
        $EnumSwitchMapping$0[TopicSubscriber.TopicType.PHOTO_COMMENT.ordinal()] = 6;
        $EnumSwitchMapping$0[TopicSubscriber.TopicType.PHOTO_LIKE.ordinal()] = 7;
        $EnumSwitchMapping$0[TopicSubscriber.TopicType.FEEDBACK.ordinal()] = 8;
        // This table lists only HOROSCOPE, POST and POLL, so COMMENT_REPLY reads 4 in
        // $EnumSwitchMapping$0 but 0 here.
        $EnumSwitchMapping$1 = new int[TopicSubscriber.TopicType.values().length];
        $EnumSwitchMapping$1[TopicSubscriber.TopicType.HOROSCOPE.ordinal()] = 1;
        $EnumSwitchMapping$1[TopicSubscriber.TopicType.POST.ordinal()] = 2;
        $EnumSwitchMapping$1[TopicSubscriber.TopicType.POLL.ordinal()] = 3;
        // CLIENT_TOO_OLD maps to 1 and SUCC to 2, and any other ResultStatus constant reads 0.
        $EnumSwitchMapping$2 = new int[ApiClient.ResultStatus.values().length];
        $EnumSwitchMapping$2[ApiClient.ResultStatus.CLIENT_TOO_OLD.ordinal()] = 1;
        $EnumSwitchMapping$2[ApiClient.ResultStatus.SUCC.ordinal()] = 2;
        // The three TextSize tables hold the same numbers: NORMAL 1, LARGE 2, XLARGE 3.
        $EnumSwitchMapping$3 = new int[TextSize.values().length];
        $EnumSwitchMapping$3[TextSize.NORMAL.ordinal()] = 1;
        $EnumSwitchMapping$3[TextSize.LARGE.ordinal()] = 2;
        $EnumSwitchMapping$3[TextSize.XLARGE.ordinal()] = 3;
        // Each TextSize table is a distinct array, so writing into one leaves the others
        // unchanged.
        $EnumSwitchMapping$4 = new int[TextSize.values().length];
        $EnumSwitchMapping$4[TextSize.NORMAL.ordinal()] = 1;
        $EnumSwitchMapping$4[TextSize.LARGE.ordinal()] = 2;
        $EnumSwitchMapping$4[TextSize.XLARGE.ordinal()] = 3;
        $EnumSwitchMapping$5 = new int[TextSize.values().length];
        $EnumSwitchMapping$5[TextSize.NORMAL.ordinal()] = 1;
        $EnumSwitchMapping$5[TextSize.LARGE.ordinal()] = 2;
        $EnumSwitchMapping$5[TextSize.XLARGE.ordinal()] = 3;
    }
}
