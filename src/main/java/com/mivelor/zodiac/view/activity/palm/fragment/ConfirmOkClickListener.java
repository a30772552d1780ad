package com.mivelor.zodiac.view.activity.palm.fragment;

import android.view.View;

import com.mivelor.zodiac.R;

/**
 * Click listener for the palm confirmation button: it disables further clicks, dims the
 * button and moves on to the scan screen after a short delay.
 */
public final class ConfirmOkClickListener implements View.OnClickListener {

    public final View view;
    public final ConfirmFragment fragment;

    @Override
    public final void onClick(View view) {
        // The listener is removed before anything else, so the button is one-shot. Extra taps
        // during the delay cannot navigate twice.
        this.view.findViewById(R.id.palm_confirm_ok).setOnClickListener(null);

        final View inner = this.view.findViewById(R.id.palm_confirm_ok_inner);
        inner.setAlpha(0.5f);

        // The 100 ms delay lets the dimmed button be seen before moving to the scan screen.
        this.view.postDelayed(new Runnable() {
            @Override
            public final void run() {
                fragment.navigateTo(R.id.action_confirm_to_scan);
            }
        }, 100L);
    }

    public ConfirmOkClickListener(View view, ConfirmFragment fragment) {
        this.view = view;
        this.fragment = fragment;
    }
}
