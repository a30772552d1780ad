/*
 * Holds an immutable rectangle given by its top, bottom, left and right edges, tests whether a
 * point lies inside it, and reports its width and height. equals, hashCode and toString are built
 * from the same four fields, so two regions with equal edges act as the same key in hash
 * collections.
 */
package app.palm;

import android.graphics.Point;

import kotlin.jvm.internal.Intrinsics;

public final class RegionOfInterest
    {
    public final int top;
    public final int bottom;
    public final int left;
    public final int right;

    public RegionOfInterest(final int top, final int bottom, final int left, final int right) {
        this.top = top;
        this.bottom = bottom;
        this.left = left;
        this.right = right;
    }

    /**
     * Bounds are inclusive and assume left <= right and top <= bottom; for top=10, bottom=40,
     * left=0, right=20 the point (20, 40) is inside, while with left and right swapped no point
     * passes.
     */
    public final boolean containsPoint(final Point point) {
        Intrinsics.checkNotNullParameter(point, "point");
        return this.left <= point.x && this.right >= point.x && this.top <= point.y && this.bottom >= point.y;
    }

    public final int getTop() {
        return this.top;
    }

    public final int getBottom() {
        return this.bottom;
    }

    public final int getLeft() {
        return this.left;
    }

    public final int getRight() {
        return this.right;
    }

    public final int getHeight() {
        // Math.abs keeps the size positive even when the edges are given in reverse order, so
        // top=40, bottom=10 gives 30.
        return Math.abs(this.bottom - this.top);
    }

    public final int getWidth() {
        return Math.abs(this.right - this.left);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RegionOfInterest)) {
            return false;
        }
        final RegionOfInterest regionOfInterest = (RegionOfInterest)o;
        return this.top == regionOfInterest.top && this.bottom == regionOfInterest.bottom && this.left == regionOfInterest.left && this.right == regionOfInterest.right;
    }

    @Override
    public int hashCode() {
        return ((Integer.hashCode(this.top) * 31 + Integer.hashCode(this.bottom)) * 31 + Integer.hashCode(this.left)) * 31 + Integer.hashCode(this.right);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("RegionOfInterest(top=");
        sb.append(this.top);
        sb.append(", bottom=");
        sb.append(this.bottom);
        sb.append(", left=");
        sb.append(this.left);
        sb.append(", right=");
        sb.append(this.right);
        sb.append(')');
        return sb.toString();
    }
}
