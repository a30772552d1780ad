/*
 * Shows the weekly horoscope page: the week's general text, a heading with the week's start and
 * end dates, and a data credit. The layout is inflated into rootView in onCreateView before the
 * inherited updateFromState runs, and renderHoroscope does nothing until getPageView returns it.
 * Errors while building the date range are logged, and rendering goes on to the credit.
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
import com.mivelor.zodiac.model.horoscope.WeekPrediction;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public final class WeekFragment extends PeriodFragment {

    public View rootView;

    // Cache of looked-up views, cleared when the view is destroyed.
    public HashMap findViewCache;

    public final HoroscopePeriod periodType = HoroscopePeriod.WEEK;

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
            WeekPrediction week = horoscope.getWeek();
            // With no week prediction, null is passed to setTextById for the general text.
            setTextById(R.id.horoscope_general, week != null ? week.getGeneral() : null);
            try {
                // Short month name, a dot and a two-digit day in the default locale; the start and
                // end dates are joined into one heading.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM.dd", Locale.getDefault());
                WeekPrediction datePrediction = horoscope.getWeek();
                // Throws when the week prediction is missing; the exception is caught below and
                // logged, and the heading is left as it was.
                Intrinsics.checkNotNull(datePrediction);
                String range = simpleDateFormat.format(datePrediction.getDate_start()) + " ~ "
                        + simpleDateFormat.format(horoscope.getWeek().getDate_stop());
                TextView textView = (TextView) root.findViewById(R.id.period_fragment_date);
                Intrinsics.checkNotNullExpressionValue(textView, "root.findViewById<TextVi\u2026.id.period_fragment_date)");
                textView.setText(range);
            } catch (Exception e) {
                AnalyticsLogger.INSTANCE.logThrowable(e);
            }
            WeekPrediction weekPrediction = horoscope.getWeek();
            String copyright;
            if (weekPrediction == null || (copyright = weekPrediction.getCopyright()) == null) {
                copyright = getString(R.string.horoscope_data_source);
            }
            TextView text = (TextView) root.findViewById(R.id.period_fragment_copyright);
            Intrinsics.checkNotNullExpressionValue(text, "root.findViewById<TextVi\u2026eriod_fragment_copyright)");
            text.setText(getString(R.string.copyright_from, copyright));
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        // Assigned before updateFromState, because the render methods do nothing while
        // getPageView returns null.
        rootView = layoutInflater.inflate(R.layout.fragment_week, viewGroup, false);
        updateFromState();
        View view = rootView;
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
