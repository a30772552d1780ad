/*
 * Adds spacing around each cell of a staggered grid so that the outer edges and the gaps between
 * columns all equal spacing. The horizontal share of each cell comes from its span index. Top
 * spacing goes only to items whose adapter position is below spanCount.
 */
package app.report;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public final class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    public final int spacing;
    public final int spanCount;

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Span index comes only from staggered-grid layout params, so any other layout manager
        // fails fast here.
        if (!(layoutParams instanceof StaggeredGridLayoutManager.LayoutParams)) {
            throw new IllegalStateException("StaggeredGridItemDecoration must be applied with StaggeredGridLayoutManager");
        } else {
            int column = ((StaggeredGridLayoutManager.LayoutParams) layoutParams).getSpanIndex();
            // Multiplying before dividing keeps integer rounding small; with spacing 12 and
            // spanCount 3, columns 0, 1 and 2 get left/right 12/4, 8/8 and 4/12, so adjacent cells
            // add up to 12.
            outRect.left = this.spacing - column * this.spacing / this.spanCount;
            outRect.right = (column + 1) * this.spacing / this.spanCount;
            // Only the first spanCount adapter positions get a top gap; every item gets a bottom
            // gap, so rows are separated by spacing exactly once.
            outRect.top = position >= this.spanCount ? 0 : this.spacing;
            outRect.bottom = this.spacing;
        }
    }

    public GridSpacingDecoration(int spanCount, int spacing) {
        this.spanCount = spanCount;
        this.spacing = spacing;
    }

}
