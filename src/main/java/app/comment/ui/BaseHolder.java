/*
 * Gives each comment-screen holder the bound view as its root and the shared API client. It also
 * provides a typed view lookup, a background-color setter and an animated background message.
 */
package app.comment.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.config.ViewExtensionsKt;
import app.analytics.ApiClient;

import com.mivelor.zodiac.ZodiacApp;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public abstract class BaseHolder extends RecyclerView.ViewHolder {
    public final ApiClient api;
    public final View root;

    public BaseHolder(View view) {
        super(view);
        Intrinsics.checkNotNullParameter(view, "view");
        this.root = view;
        // The client is fetched once per holder, at construction.
        this.api = ZodiacApp.Companion.getApiClient();
    }

    public final void setBackgroundColorRes(int colorRes) {
        this.root.setBackgroundColor(this.root.getContext().getColor(colorRes));
    }

    /**
     * The cast is unchecked, so the type the caller assigns to decides T. Asking for the wrong
     * widget type fails with ClassCastException at the call site, and an id that is not under root
     * fails the null check.
     */
    public final <T extends View> T findView(int id) {
        View view = this.root.findViewById(id);
        Intrinsics.checkNotNullExpressionValue(view, "view.findViewById(id)");
        return (T) view;
    }

    public final ApiClient getApi() {
        return this.api;
    }

    public final View getRoot() {
        return this.root;
    }

    public final void showMessage(int colorRes, Function0<Unit> callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");

        ViewExtensionsKt.transitionBackground(this.root, colorRes, callback);
    }
}
