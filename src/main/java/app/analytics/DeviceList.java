/*
 * Holds a fixed lookup from brand key to model names: the "samsung" key lists nine models in
 * lowercase and the "google" key lists four models in mixed case, so a lookup must match each
 * brand's casing.
 */
package app.analytics;

import org.jetbrains.annotations.NotNull;

import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.TuplesKt;

import java.util.Map;
import java.util.Set;

public final class DeviceList {
    public static final DeviceList INSTANCE = new DeviceList();
    @NotNull
    public static final Map<String, Set<String>> devicesByBrand = MapsKt.mapOf(TuplesKt.to("samsung", SetsKt.setOf(new String[]{"galaxy s8", "galaxy s8+", "galaxy note8", "galaxy s9", "galaxy s9+", "galaxy note9", "galaxy s10", "galaxy s10+", "galaxy note10"})), TuplesKt.to("google", SetsKt.setOf(new String[]{"Pixel 2", "Pixel 2 XL", "Pixel 3", "Pixel 3 XL"})));

    @NotNull
    public final Map<String, Set<String>> getDevicesByBrand() {
        return devicesByBrand;
    }
}
