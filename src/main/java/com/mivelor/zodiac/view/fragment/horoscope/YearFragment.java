/*
 * Shows the yearly horoscope page: general, career, single and couple love texts from the year
 * prediction, plus a data credit. onCreateView inflates the layout into rootView before the
 * inherited updateFromState runs, and renderHoroscope and applyTextSizes leave the page untouched
 * while getPageView is null. applyTextSizes first runs the inherited sizing and then sets its own
 * dp sizes, chosen from the TextSize value, on three label views and three content views. No date
 * heading is set on this page.
 */
package com.mivelor.zodiac.view.fragment.horoscope;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.model.HoroscopePeriod;
import app.model.TextSize;

import com.mivelor.zodiac.R;
import com.mivelor.zodiac.model.horoscope.Horoscope;
import com.mivelor.zodiac.model.horoscope.YearPrediction;

import kotlin.collections.SetsKt;

import java.util.HashMap;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

public final class YearFragment extends PeriodFragment {
    public View rootView;

    // Cache of looked-up views, cleared when the view is destroyed.
    public HashMap findViewCache;

    public final HoroscopePeriod periodType = HoroscopePeriod.YEAR;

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
            // getYear is read again for each field; a missing year prediction sends null to
            // setTextById for all four texts.
            YearPrediction yearPrediction = horoscope.getYear();
            setTextById(R.id.horoscope_general, yearPrediction != null ? yearPrediction.getGeneral() : null);
            YearPrediction yearPrediction2 = horoscope.getYear();
            setTextById(R.id.horoscope_career, yearPrediction2 != null ? yearPrediction2.getCareer() : null);
            YearPrediction yearPrediction3 = horoscope.getYear();
            setTextById(R.id.horoscope_love_single, yearPrediction3 != null ? yearPrediction3.getLove_single() : null);
            YearPrediction yearPrediction4 = horoscope.getYear();
            setTextById(R.id.horoscope_love_couple, yearPrediction4 != null ? yearPrediction4.getLove_couple() : null);
            YearPrediction yearPrediction5 = horoscope.getYear();
            String str;
            if (yearPrediction5 == null || (str = yearPrediction5.getCopyright()) == null) {
                str = getString(R.string.horoscope_data_source);
            }
            TextView text = (TextView) root.findViewById(R.id.period_fragment_copyright);
            Intrinsics.checkNotNullExpressionValue(text, "root.findViewById<TextVi\u2026eriod_fragment_copyright)");
            text.setText(getString(R.string.copyright_from, str));
        }
    }

    @Override
    public void applyTextSizes(TextSize textSize) {
        Intrinsics.checkNotNullParameter(textSize, "size");
        // The inherited sizing runs first, so the sizes set below win for these six ids if the
        // parent also changes them.
        super.applyTextSizes(textSize);
        View rootView = getPageView();

        // Without a page view, only the inherited call has run and nothing else changes.
        if (rootView != null) {
            // Labels use the title scale: NORMAL 18, LARGE 24, XLARGE 27 dp. IDs missing from the
            // layout are skipped.
            for (Integer num : SetsKt.setOf(new Integer[]{R.id.horoscope_career_label, R.id.horoscope_love_single_label, R.id.horoscope_love_couple_label})) {
                TextView textView = (TextView) rootView.findViewById(num);
                if (textView != null) {
                    float labelSize;
                    // The switch sits inside the loop, so the size is picked again for each view;
                    // a TextSize value outside the three cases throws NoWhenBranchMatchedException
                    // and leaves the rest unsized.
                    switch (textSize) {
                        case NORMAL:
                            labelSize = 18.0F;
                            break;
                        case LARGE:
                            labelSize = 24.0F;
                            break;
                        case XLARGE:
                            labelSize = 27.0F;
                            break;
                        default:
                            throw new NoWhenBranchMatchedException();
                    }
                    // The sizes are in dp, so they do not follow the user's system font scale.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelSize);
                }
            }
            // Content uses a smaller scale of 16, 20 and 24 dp, which is 2 to 4 dp under the
            // matching label.
            for (Integer num2 : SetsKt.setOf(new Integer[]{R.id.horoscope_career, R.id.horoscope_love_single, R.id.horoscope_love_couple})) {
                // Each content id is looked up separately, and a view missing from the layout is
                // skipped; a layout without the couple view, for example, still has its other two
                // views sized.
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
                    // Uses COMPLEX_UNIT_DIP like the labels, so content also ignores the system
                    // font scale.
                    textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, contentSize);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        // Assigned before updateFromState, because the render and text-size methods do nothing
        // while getPageView returns null.
        this.rootView = layoutInflater.inflate(R.layout.fragment_year, viewGroup, false);
        updateFromState();
        View view = this.rootView;
        // Throws if rootView is null after updateFromState, so a null view is never returned.
        Intrinsics.checkNotNull(view);
        return view;
    }

    @Override
    public void clearViewCache() {
        HashMap hashMap = this.findViewCache;
        if (hashMap != null) {
            // Empties a cache that exists but keeps the map itself; with no cache, nothing
            // happens.
            hashMap.clear();
        }
    }

    @Override
    public void onDestroyView() {
        // The parent's teardown runs first, then the cache is cleared; rootView is not cleared
        // here.
        super.onDestroyView();
        clearViewCache();
    }
}
