/*
 * Shows the monthly horoscope page: the month's general text, a heading with the month and year,
 * and a data credit. onCreateView inflates the layout into rootView and calls the inherited
 * updateFromState; renderHoroscope works only once getPageView returns that view. A failure while
 * building the heading is logged and does not stop the credit from being set.
 */
package com.mivelor.zodiac.view.fragment.horoscope;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.analytics.AnalyticsLogger;
import app.model.HoroscopePeriod;

import com.mivelor.zodiac.R;
import com.mivelor.zodiac.model.horoscope.Horoscope;
import com.mivelor.zodiac.model.horoscope.MonthPrediction;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public final class MonthFragment extends PeriodFragment {
    public View rootView;

    // Cache of looked-up views, cleared when the view is destroyed.
    public HashMap findViewCache;

    public final HoroscopePeriod periodType = HoroscopePeriod.MONTH;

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
            MonthPrediction month = horoscope.getMonth();
            // A missing month prediction passes null to setTextById instead of skipping the field.
            setTextById(R.id.horoscope_general, month != null ? month.getGeneral() : null);
            try {
                TextView text = (TextView) root.findViewById(R.id.period_fragment_date);
                Intrinsics.checkNotNullExpressionValue(text, "root.findViewById<TextVi\u2026.id.period_fragment_date)");
                // Full month name, a comma and the four-digit year, in the device's default
                // locale, so month names follow the user's language.
                SimpleDateFormat format = new SimpleDateFormat("MMMM, yyyy", Locale.getDefault());
                MonthPrediction datePrediction = horoscope.getMonth();
                // Throws when there is no month prediction; the catch below logs it, and the
                // heading keeps whatever text it had.
                Intrinsics.checkNotNull(datePrediction);
                text.setText(format.format(datePrediction.getMonth()));
            } catch (Exception e) {
                AnalyticsLogger.INSTANCE.logThrowable(e);
            }
            MonthPrediction monthPrediction = horoscope.getMonth();
            String copyright;
            if (monthPrediction == null || (copyright = monthPrediction.getCopyright()) == null) {
                copyright = getString(R.string.horoscope_data_source);
                Intrinsics.checkNotNullExpressionValue(copyright, "getString(R.string.horoscope_data_source)");
            }
            TextView text2 = (TextView) root.findViewById(R.id.period_fragment_copyright);
            Intrinsics.checkNotNullExpressionValue(text2, "root.findViewById<TextVi\u2026eriod_fragment_copyright)");
            text2.setText(getString(R.string.copyright_from, copyright));
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        // Assigned before updateFromState, because the render methods do nothing while
        // getPageView returns null.
        this.rootView = layoutInflater.inflate(R.layout.fragment_month, viewGroup, false);
        updateFromState();
        View view = this.rootView;
        Intrinsics.checkNotNull(view);
        return view;
    }

    @Override
    public void clearViewCache() {
        HashMap hashMap = this.findViewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }
}
