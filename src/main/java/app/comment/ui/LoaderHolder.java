/*
 * Drives the footer row of a comment list through the states of a CommentLoader. bind picks one of
 * five show methods. Each one makes exactly one of the empty, closed or loading layouts visible,
 * then sets or clears the root's click listener, so a recycled holder never keeps a listener from
 * an earlier state. Retry taps call load, and taps on the empty or closed layout call send.
 */
package app.comment.ui;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import app.config.ViewExtensionsKt;
import app.comment.CommentLoader;

import com.mivelor.zodiac.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class LoaderHolder extends BaseHolder {
    /**
     * Looked up once in the constructor, and every show method toggles these same views.
     */
    public final View emptyLayout;
    public final View closedLayout;
    public final View loadingLayout;
    public final ImageView loadingSpinner;
    public final TextView loadingText;


    public LoaderHolder(View view) {
        super(view);
        Intrinsics.checkNotNullParameter(view, "view");

        emptyLayout = findView(R.id.comment_loader_empty_layout);
        closedLayout = findView(R.id.comment_loader_closed_layout);
        loadingLayout = findView(R.id.comment_loader_loading_layout);
        loadingSpinner = findView(R.id.comment_loader_loading_spinner);
        loadingText = findView(R.id.comment_loader_loading_text);
    }

    public final void bind(CommentLoader loader, Function0<Unit> load, Function0<Unit> send) {
        Intrinsics.checkNotNullParameter(loader, "loader");
        Intrinsics.checkNotNullParameter(load, "load");
        Intrinsics.checkNotNullParameter(send, "send");

        // IDLE and FAIL look the same: a tap-to-load prompt. LOAD spins, and END shows the bottom
        // label with no tap action. A state without a case leaves the row as the last bind drew
        // it.
        switch (loader.getState()) {
            case IDLE: {
                showRetry(load);
                break;
            }
            case LOAD: {
                showLoading();
                break;
            }
            case END: {
                showEnd();
                break;
            }
            case FAIL: {
                showRetry(load);
                break;
            }
            case EMPTY: {
                showEmpty(send);
                break;
            }
            case CLOSED: {
                showClosed(send);
                break;
            }
        }
    }

    /**
     * Matches showEmpty except for which panel is visible. Both pass taps on the whole row to the
     * given click.
     */
    public final void showClosed(Function0<Unit> click) {
        ViewExtensionsKt.hide(loadingLayout);
        ViewExtensionsKt.hide(emptyLayout);
        ViewExtensionsKt.show(closedLayout);
        getRoot().setOnClickListener((view) -> click.invoke());
    }

    public final void showEmpty(Function0<Unit> click) {
        ViewExtensionsKt.hide(loadingLayout);
        ViewExtensionsKt.hide(closedLayout);
        ViewExtensionsKt.show(emptyLayout);
        getRoot().setOnClickListener((view) -> click.invoke());
    }

    public final void showEnd() {
        ViewExtensionsKt.hide(emptyLayout);
        ViewExtensionsKt.hide(closedLayout);
        ViewExtensionsKt.show(loadingLayout);
        // Stops any rotation left by showLoading, because this state reuses the loading layout
        // with a still label.
        loadingSpinner.clearAnimation();
        ViewExtensionsKt.hide(loadingSpinner);
        loadingText.setText(getRoot().getContext().getString(R.string.label_list_bottom));
        getRoot().setOnClickListener(null);
    }

    public final void showRetry(Function0<Unit> click) {
        ViewExtensionsKt.hide(emptyLayout);
        ViewExtensionsKt.hide(closedLayout);
        ViewExtensionsKt.show(loadingLayout);
        // The retry prompt is still, like the end label, but tapping the row calls click.
        loadingSpinner.clearAnimation();
        ViewExtensionsKt.hide(loadingSpinner);
        loadingText.setText(getRoot().getContext().getString(R.string.label_tap_here_to_load_more));
        getRoot().setOnClickListener((view) -> click.invoke());
    }

    public final void showLoading() {
        ViewExtensionsKt.hide(emptyLayout);
        ViewExtensionsKt.hide(closedLayout);
        ViewExtensionsKt.show(loadingLayout);
        // The rotation is loaded from the animation resource and restarted on each call.
        loadingSpinner.startAnimation(AnimationUtils.loadAnimation(getRoot().getContext(), R.anim.rotate_indefinitely));
        ViewExtensionsKt.show(loadingSpinner);
        loadingText.setText(getRoot().getContext().getString(R.string.label_loading));
        getRoot().setOnClickListener(null);
    }
}
