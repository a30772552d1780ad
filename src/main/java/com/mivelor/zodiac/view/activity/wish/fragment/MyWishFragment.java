/*
 * Wish-list fragment whose tab type is always Tier.MINE; onDestroyView lets the superclass tear
 * the view down first, then empties the view cache if one exists.
 */
package com.mivelor.zodiac.view.activity.wish.fragment;

import app.model.tier.Tier;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

public final class MyWishFragment extends WishListFragment {

    public HashMap viewCache;

    @Override
    @NotNull
    public Tier getTabType() {
        return Tier.MINE;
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
