/*
 * Branch numbers run 1 to 5 in declaration order, from ARTICLE to WISH. The array is sized from
 * values(), so a constant that is added but not listed reads as 0.
 */
package app.model;

// ordinal-to-branch table used by switches over ContentType
public final class ContentTypeMapping {
    public static final int[] $EnumSwitchMapping$0 = new int[ContentType.values().length];

    static {
        $EnumSwitchMapping$0[ContentType.ARTICLE.ordinal()] = 1;
        $EnumSwitchMapping$0[ContentType.POLL.ordinal()] = 2;
        $EnumSwitchMapping$0[ContentType.COMMENT.ordinal()] = 3;
        $EnumSwitchMapping$0[ContentType.PHOTO.ordinal()] = 4;
        $EnumSwitchMapping$0[ContentType.WISH.ordinal()] = 5;
    }
}
