package app.trend.util;

import app.model.SortOrder;

import app.trend.util.draft.TrendSource;

import i.TuplesKt;
import i.p.c0;

import java.util.Map;

public final class TrendLabels {

    /**
     * Labels keyed by enum constant; a constant not listed here has no entry, so a lookup for it
     * returns null.
     */
    public static final Map<SortOrder, String> sortLabels = c0.g(
            TuplesKt.a(SortOrder.TIME, "Recent"),
            TuplesKt.a(SortOrder.LIKES, "Hot")
    );

    public static final Map<TrendSource, String> ownershipLabels = c0.g(
            TuplesKt.a(TrendSource.OWNED, "Posts"),
            TuplesKt.a(TrendSource.LIKED, "Likes")
    );

    public static Map<SortOrder, String> getSortLabels() {
        return sortLabels;
    }

    public static Map<TrendSource, String> getOwnershipLabels() {
        return ownershipLabels;
    }
}
