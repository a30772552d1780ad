/*
 * Wish-list fragment for the gold tier: getTabType always returns Tier.GOLD, and onDestroyView
 * empties the view cache once the superclass has torn the view down.
 */
package com.mivelor.zodiac.view.activity.wish.fragment;

import app.model.tier.Tier;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

public final class GoldWishFragment extends WishListFragment {

    public HashMap viewCache;

    @Override
    @NotNull
    public Tier getTabType() {
        return Tier.GOLD;
    }

    @Override
    public void clearViewCache() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }
}
