/*
 * Corner positions an AdQueue passes to NativeAdSlot. TOP_LEFT is the queue default.
 */
package ads.core;

public enum AdChoicePosition {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_RIGHT,
    BOTTOM_LEFT,
}
