/*
 * Two ordinal-indexed tables. The TopicType table numbers all eight listed constants 1 to 8, the
 * same numbers as FeedItemMap's $EnumSwitchMapping$0, and unlisted ordinals read 0.
 */
package app.switchmap;

import app.notify.TopicSubscriber;
import app.analytics.ApiClient;

/**
 * Ordinal-to-case tables for switches over {@link TopicSubscriber.TopicType} and {@link ApiClient.ResultStatus}.
 */
public final class FeedTypeMap{
    /**
     * Sized by values().length, so a TopicType constant added later has a slot, and that slot
     * reads 0 until the constant is listed.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[TopicSubscriber.TopicType.values().length];
    public static final int[] $EnumSwitchMapping$1;

    static {
        $EnumSwitchMapping$0[TopicSubscriber.TopicType.HOROSCOPE.ordinal()] = 1;
        $EnumSwitchMapping$0[TopicSubscriber.TopicType.POST.ordinal()] = 2;
        $EnumSwitchMapping$0[TopicSubscriber.TopicType.POLL.ordinal()] = 3;
        $EnumSwitchMapping$0[TopicSubscriber.TopicType.COMMENT_REPLY.ordinal()] = 4;
        $EnumSwitchMapping$0[TopicSubscriber.TopicType.COMMENT_LIKE.ordinal()] = 5;
        $EnumSwitchMapping$0[TopicSubscriber.TopicType.PHOTO_COMMENT.ordinal()] = 6;
        $EnumSwitchMapping$0[TopicSubscriber.TopicType.PHOTO_LIKE.ordinal()] = 7;
        $EnumSwitchMapping$0[TopicSubscriber.TopicType.FEEDBACK.ordinal()] = 8;
        // Only CLIENT_TOO_OLD is listed, so SUCC reads 0 here, while FeedItemMap's
        // $EnumSwitchMapping$2 gives it 2.
        $EnumSwitchMapping$1 = new int[ApiClient.ResultStatus.values().length];
        $EnumSwitchMapping$1[ApiClient.ResultStatus.CLIENT_TOO_OLD.ordinal()] = 1;
    }
}
