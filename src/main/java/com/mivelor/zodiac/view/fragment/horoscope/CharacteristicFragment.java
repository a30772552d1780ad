/*
 * Shows the trait analysis page of a horoscope: each text of the horoscope's Analysis goes into
 * its own TextView, and three section titles are built from the user's zodiac name. onCreateView
 * inflates the layout into rootView and then calls the inherited updateFromState. renderHoroscope
 * and applyTextSizes reach the layout only through getPageView, and they return without effect
 * while it is null. applyTextSizes gives title views and content views two separate dp scales
 * chosen from the TextSize value.
 */
package com.mivelor.zodiac.view.fragment.horoscope;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.analytics.AppHelper;
import app.model.HoroscopePeriod;
import app.model.TextSize;
import app.prefs.UserPrefs;

import com.mivelor.zodiac.R;
import com.mivelor.zodiac.model.horoscope.Analysis;
import com.mivelor.zodiac.model.horoscope.Horoscope;

import kotlin.collections.SetsKt;

import java.util.HashMap;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

public final class CharacteristicFragment extends PeriodFragment {
    /**
     * Set only in onCreateView and returned by getPageView, so it is null until the layout has
     * been inflated.
     */
    public View rootView;

    // Cache of looked-up views, cleared when the view is destroyed.
    public HashMap findViewCache;

    public final HoroscopePeriod periodType = HoroscopePeriod.CHARACTERISTIC;

    @Override
    public HoroscopePeriod getPeriod() {
        return periodType;
    }

    @Override
    public View getPageView() {
        return rootView;
    }

    @Override
    public void renderHoroscope(Horoscope horoscope) {
        Intrinsics.checkNotNullParameter(horoscope, "horoscope");
        View root = getPageView();
        if (root != null) {
            // getAnalysis is read again for each field; when it is null, null is still handed to
            // setTextById for every field rather than the call being skipped.
            Analysis analysis = horoscope.getAnalysis();
            setTextById(R.id.analysis_strengths, analysis != null ? analysis.getStrengths() : null);
            Analysis analysis2 = horoscope.getAnalysis();
            setTextById(R.id.analysis_weaknesses, analysis2 != null ? analysis2.getWeaknesses() : null);
            Analysis analysis3 = horoscope.getAnalysis();
            setTextById(R.id.analysis_likes, analysis3 != null ? analysis3.getLikes() : null);
            Analysis analysis4 = horoscope.getAnalysis();
            setTextById(R.id.analysis_dislikes, analysis4 != null ? analysis4.getDislikes() : null);
            Analysis analysis5 = horoscope.getAnalysis();
            setTextById(R.id.analysis_compatible, analysis5 != null ? analysis5.getCompatible() : null);
            // Computed once and reused in the summary, male and female titles; it is the result of
            // AppHelper.capitalize on the constant name of the zodiac stored in UserPrefs, not a
            // value taken from the horoscope.
            final String capitalize = AppHelper.instance.capitalize(UserPrefs.INSTANCE.getZodiac().name());
            TextView text = (TextView) root.findViewById(R.id.analysis_summary_title);
            // Throws if the layout has no view with this id, which ends the rest of the rendering;
            // the five texts set above keep their new values.
            Intrinsics.checkNotNullExpressionValue(text, "root.findViewById<TextVi\u2026d.analysis_summary_title)");
            // label_analysis_summary is a format string that takes the zodiac name as its
            // argument; the male and female titles follow the same pattern with their own
            // resources.
            text.setText(getString(R.string.label_analysis_summary, capitalize));
            Analysis analysis6 = horoscope.getAnalysis();
            setTextById(R.id.analysis_summary_content, analysis6 != null ? analysis6.getSummary() : null);
            TextView text2 = (TextView) root.findViewById(R.id.analysis_male_title);
            Intrinsics.checkNotNullExpressionValue(text2, "root.findViewById<TextVi\u2026R.id.analysis_male_title)");
            text2.setText(getString(R.string.label_analysis_male, capitalize));
            Analysis analysis7 = horoscope.getAnalysis();
            setTextById(R.id.analysis_male_content, analysis7 != null ? analysis7.getMale() : null);
            TextView text3 = (TextView) root.findViewById(R.id.analysis_female_title);
            Intrinsics.checkNotNullExpressionValue(text3, "root.findViewById<TextVi\u2026id.analysis_female_title)");
            text3.setText(getString(R.string.label_analysis_female, capitalize));
            Analysis analysis8 = horoscope.getAnalysis();
            setTextById(R.id.analysis_female_content, analysis8 != null ? analysis8.getFemale() : null);
            TextView text4 = (TextView) root.findViewById(R.id.period_fragment_copyright);
            Intrinsics.checkNotNullExpressionValue(text4, "root.findViewById<TextVi\u2026eriod_fragment_copyright)");
            text4.setText(getString(R.string.copyright_from, getString(R.string.extra_data_source)));
        }
    }

    /**
     * Titles are larger than content at every setting: NORMAL 18 vs 16, LARGE 24 vs 20, XLARGE 27
     * vs 24 dp. IDs missing from the layout are skipped, and nothing happens before the view
     * exists.
     */
    @Override
    public void applyTextSizes(TextSize textSize) {
        // Throws for a null size. A call made before onCreateView changes nothing, because there
        // is no view yet to hold the size.
        Intrinsics.checkNotNullParameter(textSize, "size");
        View rootView = getPageView();
        if (rootView != null) {
            // setOf builds a set of the eight title ids; each view is sized on its own, so
            // iteration order does not matter, and a repeated id would be sized only once.
            for (Integer num : SetsKt.setOf(new Integer[]{
                    R.id.analysis_strengths_title,
                    R.id.analysis_weaknesses_title,
                    R.id.analysis_likes_title,
                    R.id.analysis_dislikes_title,
                    R.id.analysis_compatible_title,
                    R.id.analysis_summary_title,
                    R.id.analysis_male_title,
                    R.id.analysis_female_title
            })) {
                TextView textView = (TextView) rootView.findViewById(num);
                if (textView != null) {
                    float titleSize;
                    // The size is chosen inside the loop for each view, though it depends only on
                    // textSize; any TextSize value other than the three handled ones throws
                    // NoWhenBranchMatchedException and stops the remaining views from being sized.
                    switch (textSize) {
                        case NORMAL:
                            titleSize = 18.0F;
                            break;
                        case LARGE:
                            titleSize = 24.0F;
                            break;
                        case XLARGE:
                            titleSize = 27.0F;
                            break;
                        default:
                            throw new NoWhenBranchMatchedException();
                    }
                    // The sizes are in dp, so they do not follow the user's system font scale.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleSize);
                }
            }
            // This second pass starts only after every title has been handled, so a throw in the
            // first pass leaves all content views at their old size.
            for (Integer num2 : SetsKt.setOf(new Integer[]{
                    R.id.analysis_strengths,
                    R.id.analysis_weaknesses,
                    R.id.analysis_likes,
                    R.id.analysis_dislikes,
                    R.id.analysis_compatible,
                    R.id.analysis_summary_content,
                    R.id.analysis_male_content,
                    R.id.analysis_female_content
            })) {
                TextView textView2 = (TextView) rootView.findViewById(num2);
                if (textView2 != null) {
                    float contentSize;
                    switch (textSize) {
                        case NORMAL:
                            contentSize = 16.0F;
                            break;
                        case LARGE:
                            contentSize = 20.0F;
                            break;
                        case XLARGE:
                            contentSize = 24.0F;
                            break;
                        default:
                            throw new NoWhenBranchMatchedException();
                    }
                    textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, contentSize);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        // rootView is assigned before updateFromState, so anything it triggers through
        // getPageView sees the inflated view. renderHoroscope and applyTextSizes do nothing while
        // it is null.
        this.rootView = layoutInflater.inflate(R.layout.fragment_characteristic, viewGroup, false);
        updateFromState();
        View view = this.rootView;
        // Re-reads the field after updateFromState and throws if it is null at that point, so a
        // null view is never returned.
        Intrinsics.checkNotNull(view);
        return view;
    }

    @Override
    public void clearViewCache() {
        // The null check covers a cache that was never created; when one exists, clearing drops
        // every entry but keeps the map.
        HashMap hashMap = this.findViewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override
    public void onDestroyView() {
        // The parent's teardown runs first, then the cache is emptied; rootView is not cleared
        // here.
        super.onDestroyView();
        clearViewCache();
    }
}
