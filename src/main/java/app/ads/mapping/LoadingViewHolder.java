/*
 * Drives a list-footer row that has a spinner and a text label through three looks: loading, tap
 * to retry, and end of list. The row is built once with its two child views, and the list owner
 * calls showLoading, showRetry or showEnd as the state changes. The three calls can come in any
 * order, and each one sets the spinner, its animation and the label.
 */
package app.ads.mapping;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivelor.zodiac.R;

import kotlin.jvm.internal.Intrinsics;

public final class LoadingViewHolder extends ContainerViewHolder {
    public final ImageView loadingSpinner;
    public final TextView loadingText;

    /**
     * Both child views are looked up once here, and the null checks throw if the layout lacks
     * either id. A layout without them therefore fails when the row is built, not on a later show
     * call.
     */
    public LoadingViewHolder(View view, int item_view_width) {
        super(view, item_view_width);
        View spinnerView = view.findViewById(R.id.loading_spinner);
        Intrinsics.checkNotNullExpressionValue(spinnerView, "view.findViewById(R.id.loading_spinner)");
        this.loadingSpinner = (ImageView) spinnerView;
        View textView = view.findViewById(R.id.loading_text);
        Intrinsics.checkNotNullExpressionValue(textView, "view.findViewById(R.id.loading_text)");
        this.loadingText = (TextView) textView;
    }

    public final void showRetry() {
        // Stop the rotation before hiding the spinner. As GONE, the spinner also gives up its
        // layout space.
        this.loadingSpinner.clearAnimation();
        this.loadingSpinner.setVisibility(View.GONE);
        this.loadingText.setText(getItemView().getContext().getString(R.string.label_tap_here_to_retry));
    }

    public final void showLoading() {
        // The rotation restarts on every call.
        this.loadingSpinner.startAnimation(AnimationUtils.loadAnimation(getItemView().getContext(), R.anim.rotate_indefinitely));
        // The spinner is made visible after its animation starts, because showRetry or showEnd may
        // have left it GONE.
        this.loadingSpinner.setVisibility(View.VISIBLE);
        this.loadingText.setText(getItemView().getContext().getString(R.string.label_loading));
    }

    /**
     * This works like showRetry and only shows the end-of-list label instead. No retry or loading
     * look follows unless the caller asks for one.
     */
    public final void showEnd() {
        this.loadingSpinner.clearAnimation();
        this.loadingSpinner.setVisibility(View.GONE);
        this.loadingText.setText(getItemView().getContext().getString(R.string.label_list_bottom));
    }
}
