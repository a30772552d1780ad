/*
 * Fourteen palm line descriptions, grouped by name prefix into heart, head and life lines. Gson
 * reads each from its lowercase value or its uppercase alternate name. The nested Companion holds
 * no state or methods.
 */
package app.palm;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;

public enum LineType {
    /**
     * Gson writes the lowercase value when serializing; the uppercase alternate is only accepted
     * when reading, so JSON with either spelling maps to the same constant.
     */
    @SerializedName(alternate = {"HEART_BEGIN_INDEX_FINGER"}, value = "heart_begin_index_finger")
    HEART_BEGIN_INDEX_FINGER,
    @SerializedName(alternate = {"HEART_BEGIN_MIDDLE_FINGER"}, value = "heart_begin_middle_finger")
    HEART_BEGIN_MIDDLE_FINGER,
    @SerializedName(alternate = {"HEART_BEGIN_IN_MIDDLE"}, value = "heart_begin_in_middle")
    HEART_BEGIN_IN_MIDDLE,
    @SerializedName(alternate = {"HEART_STRAIGHT_SHORT"}, value = "heart_straight_short")
    HEART_STRAIGHT_SHORT,
    @SerializedName(alternate = {"HEART_LONG_CURVY"}, value = "heart_long_curvy")
    HEART_LONG_CURVY,
    @SerializedName(alternate = {"HEAD_STRAIGHT_SHORT"}, value = "head_straight_short")
    HEAD_STRAIGHT_SHORT,
    @SerializedName(alternate = {"HEAD_DEEP_LONG"}, value = "head_deep_long")
    HEAD_DEEP_LONG,
    @SerializedName(alternate = {"HEAD_STRAIGHT_LONG"}, value = "head_straight_long")
    HEAD_STRAIGHT_LONG,
    @SerializedName(alternate = {"HEAD_CURVY_SLOPING"}, value = "head_curvy_sloping")
    HEAD_CURVY_SLOPING,
    @SerializedName(alternate = {"HEAD_SEPARATED_FROM_LIFE"}, value = "head_separated_from_life")
    HEAD_SEPARATED_FROM_LIFE,
    @SerializedName(alternate = {"LIFE_RUNS_CLOSE_TO_THUMB"}, value = "life_runs_close_to_thumb")
    LIFE_RUNS_CLOSE_TO_THUMB,
    @SerializedName(alternate = {"LIFE_LONG_CURVY"}, value = "life_long_curvy")
    LIFE_LONG_CURVY,
    @SerializedName(alternate = {"LIFE_LONG_DEEP"}, value = "life_long_deep")
    LIFE_LONG_DEEP,
    @SerializedName(alternate = {"LIFE_LONG_STRAIGHT"}, value = "life_long_straight")
    LIFE_LONG_STRAIGHT;

    /**
     * Created once when the enum initializes; passing null to the marker constructor just
     * delegates to the no-argument one.
     */
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
