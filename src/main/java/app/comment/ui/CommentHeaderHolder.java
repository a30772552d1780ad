/*
 * Binds the sort control at the top of a comment list from a CommentFlags header and the user's
 * saved comment sort order. A secondary header hides the control. A primary header shows it
 * highlighted and opens a SortMenu, and any other header shows it dimmed and answers taps with a
 * toast. Choosing from the menu clears the primary flag, rebinds this holder and then notifies the
 * caller.
 */
package app.comment.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.config.ViewExtensionsKt;
import app.comment.CommentFlags;
import app.model.SortOrder;
import app.prefs.UserPrefs;
import app.report.SortMenu;

import com.mivelor.zodiac.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class CommentHeaderHolder extends BaseHolder {
    public CommentHeaderHolder(View view) {
        super(view);
        Intrinsics.checkNotNullParameter(view, "view");
    }

    public final void bind(CommentFlags header, Function0<Unit> callback) {
        Intrinsics.checkNotNullParameter(header, "header");
        Intrinsics.checkNotNullParameter(callback, "callback");

        View layout = findView(R.id.comment_header_sort_layout);
        // Returning early leaves the icon, text and listeners as a previous bind set them.
        if (header.getSecondary()) {
            ViewExtensionsKt.hide(layout);
            return;
        }
        layout.setVisibility(View.VISIBLE);

        ImageView sort_icon = findView(R.id.comment_header_sort_icon);
        TextView sort_text = findView(R.id.comment_header_sort_text);
        SortOrder sortOrder = UserPrefs.INSTANCE.getCommentSort();
        // There is no default case, so a sort order without a case here keeps the previous icon
        // and text.
        switch (sortOrder) {
            case TIME:
                sort_icon.setImageResource(R.drawable.ic_sort_time);
                sort_text.setText(getRoot().getContext().getString(R.string.label_sort_by_time));
                break;
            case LIKES:
                sort_icon.setImageResource(R.drawable.ic_sort_like);
                sort_text.setText(getRoot().getContext().getString(R.string.label_sort_by_like));
                break;
        }

        int highlightColor = getRoot().getContext().getColor(R.color.highlight_color);
        int dimColor = getRoot().getContext().getColor(R.color.black_40);
        if (header.getPrimary()) {
            sort_text.setTextColor(highlightColor);
            sort_icon.setColorFilter(highlightColor);
            // Removes the toast listener that a non-primary bind may have left on this recycled
            // view.
            layout.setOnClickListener(null);
            new SortMenu(layout, () -> {
                // The flag is cleared before the rebind, so the rebind takes the dimmed branch and
                // installs the toast listener.
                header.setPrimary(false);
                bind(header, callback);
                callback.invoke();
                return Unit.INSTANCE;
            });
        } else {
            sort_text.setTextColor(dimColor);
            sort_icon.setColorFilter(dimColor);
            layout.setOnClickListener((view) -> Toast.makeText(getRoot().getContext(), getRoot().getContext().getString(R.string.toast_cant_sort_comment), Toast.LENGTH_SHORT).show());
        }
    }
}
