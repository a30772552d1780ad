/*
 * Ad formats. AdManager and AdHolder build a NativeAdSlot or an InterstitialAdTimer for each.
 */
package ads.core;

public enum AdType {
    NATIVE,
    INSERT,
}
