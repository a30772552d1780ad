/*
 * Maps each NativeAd.AdCreativeType ordinal to a case number for switches over creative types.
 * Both arrays give only CAROUSEL the value 1, and every other constant keeps Java's default 0.
 */
package app.ad.audience;

import com.facebook.ads.NativeAd;

public final class AdCreativeTypeSwitchMap {
    public static final int[] $EnumSwitchMapping$0;
    public static final int[] $EnumSwitchMapping$1;

    static {
        int[] mapping = new int[NativeAd.AdCreativeType.values().length];
        $EnumSwitchMapping$0 = mapping;
        mapping[NativeAd.AdCreativeType.CAROUSEL.ordinal()] = 1;
        int[] secondMapping = new int[NativeAd.AdCreativeType.values().length];
        $EnumSwitchMapping$1 = secondMapping;
        secondMapping[NativeAd.AdCreativeType.CAROUSEL.ordinal()] = 1;
    }
}
