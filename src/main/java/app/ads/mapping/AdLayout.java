/*
 * Holds only the Size enum, which names the small and large card layouts.
 */
package app.ads.mapping;

/**
 * The two card sizes that AdSizeMappings maps to switch cases, the same two as
 * ArticleCardView.ArticleSize.
 */
public final class AdLayout {

    public enum Size {
        SMALL,
        LARGE
    }
}
