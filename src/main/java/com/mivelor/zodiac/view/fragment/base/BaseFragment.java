/*
 * Shared base for the app's fragments: it takes the ApiClient when constructed, keeps its host
 * when attached to a BaseActivity, stays registered on the default EventBus from onCreate to
 * onDestroy, and recomputes a screen-width unit on every onStart. Navigation helpers forward to
 * the host and do nothing when no BaseActivity host was seen. onDestroyView calls clearViewCache
 * after the superclass, so subclass overrides run there.
 */
package com.mivelor.zodiac.view.fragment.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.analytics.ApiClient;
import app.analytics.AppHelper;
import app.event.PlaceholderEvent;
import app.glide.GlideApp;
import app.ui.activity.BaseActivity;

import com.mivelor.zodiac.ZodiacApp;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseFragment extends Fragment {

    public View rootView;
    @NotNull
    public final ApiClient api;
    /**
     * Screen width divided by 360 with integer truncation: 1080 px gives 3, 720 px gives 2, and
     * anything under 360 px gives 0. It reads 0 before the first onStart.
     */
    public int unitSize;
    public HashMap viewCache;
    /**
     * Set only when the attach context is a BaseActivity; both open helpers check it for null
     * before using it.
     */
    public BaseActivity host;

    public final int getUnitSize() {
        return unitSize;
    }

    public final View getRootView() {
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        unitSize = AppHelper.instance.getScreenWidth() / 360;
    }

    @NotNull
    public final ApiClient getApi() {
        return api;
    }

    public final void hideView(@NotNull View view) {
        Intrinsics.checkNotNullParameter(view, "$this$hide");
        view.setVisibility(View.GONE);
    }

    public final void setRootView(View rootView) {
        this.rootView = rootView;
    }

    public final void showView(@NotNull View view) {
        Intrinsics.checkNotNullParameter(view, "$this$show");
        view.setVisibility(View.VISIBLE);
    }

    public void clearViewCache() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    public final void openActivity(@NotNull Class<?> cls) {
        Intrinsics.checkNotNullParameter(cls, "activity");
        if (host != null) {
            host.startActivityThrottled(cls);
        }
    }

    public final void openActivityWithParams(@NotNull Class<?> cls, @NotNull Bundle bundle) {
        Intrinsics.checkNotNullParameter(cls, "activity");
        Intrinsics.checkNotNullParameter(bundle, "params");
        if (host != null) {
            host.startActivityWithParams(cls, bundle);
        }
    }

    @Override
    public void onAttach(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        super.onAttach(context);
        if (context instanceof BaseActivity) {
            host = (BaseActivity) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        // EventBus refuses to register a class that has no @Subscribe method; the PlaceholderEvent
        // handler below gives every subclass one.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Must pair with the register call in onCreate; the bus keeps a reference to each
        // registered subscriber until it is unregistered.
        EventBus.getDefault().unregister(this);
        ZodiacApp companion = ZodiacApp.Companion.getInstance();
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEventMainThread(@NotNull PlaceholderEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    public BaseFragment() {
        this.api = ZodiacApp.Companion.getApiClient();
    }
}
