// Stand-in for MaterialDialogs 0.9.x (0.9.6.0 is served but needs the old support libraries): a small
// working replacement over android.app.Dialog with a title, content, custom view and two buttons, its
// window as wide as the library makes it.
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Lays out the title, content, custom view and buttons in code, with fixed text sizes, colours and
 * padding; MaterialDialogs instead inflates its own layouts and takes these values from the theme.
 */
public class MaterialDialog extends Dialog {

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    protected final Builder builder;

    protected MaterialDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(builder.cancelable);
        setCanceledOnTouchOutside(builder.cancelable);
        if (builder.cancelListener != null) setOnCancelListener(builder.cancelListener);
        setContentView(layout());
        // Sized as the library sizes its window: the screen's width less 28dp each side, up to 356dp,
        // with a plain background in place of the theme's inset one.
        getWindow().setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        int width = getContext().getResources().getDisplayMetrics().widthPixels - 2 * dp(28);
        getWindow().setLayout(Math.min(dp(356), width), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getContext().getResources().getDisplayMetrics()));
    }

    private View layout() {
        Context context = getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);
        root.setPadding(dp(24), dp(24), dp(24), dp(8));
        if (builder.title != null) {
            TextView title = new TextView(context);
            title.setText(builder.title);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            title.setTextColor(0xDE000000);
            if (builder.mediumFont != null) title.setTypeface(builder.mediumFont);
            title.setGravity(builder.titleGravity.getGravityInt() | Gravity.CENTER_VERTICAL);
            title.setPadding(0, 0, 0, dp(16));
            root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (builder.content != null) {
            TextView content = new TextView(context);
            content.setText(builder.content);
            content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            content.setTextColor(0x8A000000);
            content.setLineSpacing(0f, builder.contentLineSpacing);
            if (builder.regularFont != null) content.setTypeface(builder.regularFont);
            content.setPadding(0, 0, 0, dp(16));
            root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (builder.customView != null) {
            View custom = builder.customView;
            if (custom.getParent() instanceof ViewGroup) ((ViewGroup) custom.getParent()).removeView(custom);
            if (builder.wrapCustomViewInScroll) {
                ScrollView scroll = new ScrollView(context);
                scroll.addView(custom);
                custom = scroll;
            }
            root.addView(custom, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Only the negative and positive buttons exist here, so no callback ever receives
        // DialogAction.NEUTRAL; MaterialDialogs also offers a neutral button.
        if (builder.positiveText != null || builder.negativeText != null) {
            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            buttons.setGravity(Gravity.END);
            if (builder.negativeText != null)
                buttons.addView(button(builder.negativeText, builder.negativeColor, DialogAction.NEGATIVE, builder.onNegative));
            if (builder.positiveText != null)
                buttons.addView(button(builder.positiveText, builder.positiveColor, DialogAction.POSITIVE, builder.onPositive));
            root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return root;
    }

    private TextView button(CharSequence text, int color, final DialogAction which, final SingleButtonCallback callback) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextColor(color);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        button.setAllCaps(true);
        if (builder.mediumFont != null) button.setTypeface(builder.mediumFont);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(36));
        button.setPadding(dp(8), dp(8), dp(8), dp(8));
        button.setClickable(true);
        button.setOnClickListener(v -> {
            if (callback != null) callback.onClick(this, which);
            if (isShowing()) dismiss();
        });
        return button;
    }

    public static class Builder {
        protected final Context context;
        protected CharSequence title;
        protected GravityEnum titleGravity = GravityEnum.START;
        protected CharSequence content;
        protected float contentLineSpacing = 1.2f;
        protected Typeface mediumFont;
        protected Typeface regularFont;
        protected CharSequence positiveText;
        protected CharSequence negativeText;
        /**
         * Both button colours start as one fixed colour in this stub, while MaterialDialogs takes
         * their default from the theme's accent colour.
         */
        protected int positiveColor = 0xFF009688;
        protected int negativeColor = 0xFF009688;
        protected SingleButtonCallback onPositive;
        protected SingleButtonCallback onNegative;
        protected View customView;
        protected boolean wrapCustomViewInScroll;
        protected boolean cancelable = true;
        protected DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder titleGravity(GravityEnum gravity) {
            this.titleGravity = gravity;
            return this;
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder contentLineSpacing(float multiplier) {
            this.contentLineSpacing = multiplier;
            return this;
        }

        /** medium: title and buttons; regular: content. */
        public Builder typeface(Typeface medium, Typeface regular) {
            this.mediumFont = medium;
            this.regularFont = regular;
            return this;
        }

        public Builder positiveText(int positiveRes) {
            if (positiveRes == 0) return this;
            this.positiveText = context.getText(positiveRes);
            return this;
        }

        public Builder negativeText(int negativeRes) {
            if (negativeRes == 0) return this;
            this.negativeText = context.getText(negativeRes);
            return this;
        }

        public Builder positiveColor(int color) {
            this.positiveColor = color;
            return this;
        }

        public Builder negativeColor(int color) {
            this.negativeColor = color;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            this.onNegative = callback;
            return this;
        }

        public Builder customView(View view, boolean wrapInScrollView) {
            this.customView = view;
            this.wrapCustomViewInScroll = wrapInScrollView;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder cancelListener(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
