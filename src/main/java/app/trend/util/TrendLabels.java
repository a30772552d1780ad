/*
 * Fixed display labels for SortOrder TIME/LIKES and TrendSource OWNED/LIKED. Each map is reachable
 * both as a public field and through a getter that returns that same map instance.
 */
package app.trend.util;

import app.model.SortOrder;

import app.trend.util.draft.TrendSource;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import java.util.Map;

public final class TrendLabels {

    /**
     * Only these two keys are present, so a lookup for any other key yields null.
     */
    public static final Map<SortOrder, String> sortLabels = MapsKt.mapOf(
            TuplesKt.to(SortOrder.TIME, "Recent"),
            TuplesKt.to(SortOrder.LIKES, "Hot")
    );

    public static final Map<TrendSource, String> ownershipLabels = MapsKt.mapOf(
            TuplesKt.to(TrendSource.OWNED, "Posts"),
            TuplesKt.to(TrendSource.LIKED, "Likes")
    );

    public static Map<SortOrder, String> getSortLabels() {
        return sortLabels;
    }

    public static Map<TrendSource, String> getOwnershipLabels() {
        return ownershipLabels;
    }
}
