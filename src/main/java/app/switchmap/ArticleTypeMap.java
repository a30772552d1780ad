/*
 * Three tables each map ContentType.ARTICLE to 1. Every other constant keeps 0, the default value
 * in a new int array, so a switch reading any of these tables finds one case.
 */
package app.switchmap;

import app.model.ContentType;

/**
 * Ordinal-to-case tables for switches over {@link ContentType}.
 */
public final class ArticleTypeMap{
    public static final int[] $EnumSwitchMapping$0 = new int[ContentType.values().length];
    public static final int[] $EnumSwitchMapping$1;
    public static final int[] $EnumSwitchMapping$2;

    static {
        $EnumSwitchMapping$0[ContentType.ARTICLE.ordinal()] = 1;
        $EnumSwitchMapping$1 = new int[ContentType.values().length];
        $EnumSwitchMapping$1[ContentType.ARTICLE.ordinal()] = 1;
        $EnumSwitchMapping$2 = new int[ContentType.values().length];
        $EnumSwitchMapping$2[ContentType.ARTICLE.ordinal()] = 1;
    }
}
