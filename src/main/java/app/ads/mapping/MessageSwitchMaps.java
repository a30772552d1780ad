/*
 * Holds three lookup tables indexed by enum ordinal, filled once in the static block. In each
 * table, REPLY or COMMENT maps to 1, LIKE or PHOTO maps to 2, and any other constant reads 0, the
 * default of a new int array. Each array is sized from values().length, so every constant has a
 * slot.
 */
package app.ads.mapping;

import com.mivelor.zodiac.model.message.CommentMessageType;
import com.mivelor.zodiac.model.message.MessageType;
import com.mivelor.zodiac.model.message.PhotoMessageType;

public final class MessageSwitchMaps {
    public static final int[] $EnumSwitchMapping$0 = new int[CommentMessageType.values().length];
    public static final int[] $EnumSwitchMapping$1;
    public static final int[] $EnumSwitchMapping$2;

    static {
        $EnumSwitchMapping$0[CommentMessageType.REPLY.ordinal()] = 1;
        $EnumSwitchMapping$0[CommentMessageType.LIKE.ordinal()] = 2;
        // The second and third tables are created here rather than at their declarations, so all
        // three exist once the static block finishes.
        $EnumSwitchMapping$1 = new int[PhotoMessageType.values().length];
        $EnumSwitchMapping$1[PhotoMessageType.COMMENT.ordinal()] = 1;
        $EnumSwitchMapping$1[PhotoMessageType.LIKE.ordinal()] = 2;
        $EnumSwitchMapping$2 = new int[MessageType.values().length];
        $EnumSwitchMapping$2[MessageType.COMMENT.ordinal()] = 1;
        $EnumSwitchMapping$2[MessageType.PHOTO.ordinal()] = 2;
    }
}
