/*
 * A traced palm line: an ordered list of distinct integer points tagged with a line kind and a
 * hand, with a bounding box that addPoint keeps up to date. getLength sums segment distances in
 * insertion order, and compareLength and isLongEnough judge lines by that length. isCurved
 * measures shape with angleBetween from PalmUtilsKt. isNearPoint tests a point against the line's
 * height at its x, and rejectsAngle filters direction angles by kind and hand. The nested
 * Companion supplies the Euclidean distance used by the static forms and by getLength.
 */
package app.palm;

import android.graphics.Point;

import app.analytics.AppHelper;

import com.mivelor.zodiac.R;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PalmLine {

    public static final Companion Companion = new Companion(null);

    // Kotlin reads PalmLine.Companion as the nested class, not this field, so its callers use
    // these static forms.
    public static float distanceBetween(Point p1, Point p2) {
        return Companion.distanceBetween(p1, p2);
    }

    public static float distanceInt(int x1, int y1, int x2, int y2) {
        return Companion.distanceInt(x1, y1, x2, y2);
    }
    /**
     * Mutable so that copyFrom can retag the line; getColor and rejectsAngle switch on it.
     */
    public PalmType type;
    public final Hand palm;
    /**
     * Bounds start at 0. addPoint treats a min of 0 or below as unset, so the first point sets
     * minX and minY directly.
     */
    public int maxX;
    public int minX;
    public int maxY;
    public int minY;
    /**
     * Insertion order matters: getLength sums consecutive pairs, and isCurved uses the first and
     * last entries.
     */
    public final List<Point> points = new ArrayList<>();

    public PalmLine(PalmType type, Hand palm) {
        this.type = type;
        this.palm = palm;
    }

    /**
     * A point whose x and y match a stored point is ignored (found by linear scan), and the bounds
     * change only when a point is added. Example: starting empty, adding (50, 80) and then (30,
     * 90) gives minX 30, maxX 50, minY 80 and maxY 90.
     */
    public final void addPoint(Point point) {
        for (Point current : points) {
            int currentX = current.x;
            int x = point.x;
            if (currentX == x && current.y == point.y) {
                return;
            }
        }
        points.add(point);
        this.maxX = Math.max(this.maxX, point.x);
        int currentMinX = this.minX;
        this.minX = currentMinX > 0 ? Math.min(currentMinX, point.x) : point.x;
        this.maxY = Math.max(this.maxY, point.y);
        int currentMinY = this.minY;
        int y = point.y;
        this.minY = currentMinY > 0 ? Math.min(currentMinY, y) : y;
    }

    /**
     * The copy gets its own list, but that list holds the same Point instances, so mutating a
     * Point affects both lines.
     */
    public final PalmLine copy() {
        PalmLine palmLine = new PalmLine(this.type, this.palm);
        palmLine.maxX = this.maxX;
        palmLine.minX = this.minX;
        palmLine.maxY = this.maxY;
        palmLine.minY = this.minY;
        palmLine.points.addAll(this.points);
        return palmLine;
    }

    /**
     * palm is final and is not copied: the receiver keeps its own hand while taking the other
     * line's type, bounds and points.
     */
    public final void copyFrom(PalmLine palmLine) {
        this.type = palmLine.type;
        this.maxX = palmLine.maxX;
        this.minX = palmLine.minX;
        this.maxY = palmLine.maxY;
        this.minY = palmLine.minY;
        this.points.clear();
        this.points.addAll(palmLine.points);
    }

    public final int getColor() {
        int id;
        switch (this.type) {
            case HEART:
                id = R.color.palm_heart_color;
                break;
            case LIFE:
                id = R.color.palm_life_color;
                break;
            case HEAD:
                id = R.color.palm_head_color;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        return AppHelper.instance.getColor(id);
    }

    /**
     * Orders lines by getLength first, and falls back to point count only on an exact float tie.
     * Example: two lines of length 120.0 with 5 and 7 points compare as negative.
     */
    public final int compareLength(PalmLine other) {
        float length = getLength();
        float otherLength = other.getLength();
        if (length == otherLength) {
            return Intrinsics.compare(this.points.size(), other.points.size());
        }
        return Float.compare(length, otherLength);
    }

    public final PalmType getType() {
        return this.type;
    }

    /**
     * An empty line is never near. A stored point at the same x decides at once, taking the first
     * such point in list order. Otherwise the query needs stored points on both sides of its x,
     * and it passes when its y is below the average of the nearest left and right y plus offset.
     * Example: left (10, 100), right (20, 110), query (15, 108), offset 5 gives an average of 105,
     * and 108 < 110, so the result is true.
     */
    public final boolean isNearPoint(Point point, int offset) {
        if (this.points.isEmpty()) {
            return false;
        }
        // nearest points on each side of point.x give the line's height there
        int distToLeft = Integer.MAX_VALUE;
        int distToRight = Integer.MAX_VALUE;
        int leftY = 0;
        int rightY = 0;
        Iterator<Point> it = this.points.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Point p = it.next();
            if (p.x > point.x) {
                int px = p.x;
                int x = point.x;
                if (px - x < distToRight) {
                    distToRight = px - x;
                    rightY = p.y;
                }
            } else if (p.x >= point.x) {
                return p.y > point.y - offset;
            } else if (point.x - p.x < distToLeft) {
                distToLeft = point.x - p.x;
                leftY = p.y;
            }
        }
        return distToRight != Integer.MAX_VALUE && distToLeft != Integer.MAX_VALUE && point.y < ((leftY + rightY) / 2) + offset;
    }

    /**
     * Takes every point other than the two ends and averages the absolute difference between its
     * angle from the first point and the first-to-last angle. The line counts as curved above 7.5
     * degrees. Two points average 0, so the result is false; an empty list makes first throw
     * NoSuchElementException.
     */
    public final boolean isCurved() {
        Point firstPoint = CollectionsKt.first(this.points);
        Point end = CollectionsKt.last(this.points);
        double straightAngle = PalmUtilsKt.angleBetween(firstPoint.x, firstPoint.y, end.x, end.y);
        double sumAngleDiff = 0;
        int midPointCount = 0;
        for (Point midPoint : this.points) {
            if (!Intrinsics.areEqual(midPoint, firstPoint) && !Intrinsics.areEqual(midPoint, end)) {
                midPointCount++;
                sumAngleDiff += Math.abs(PalmUtilsKt.angleBetween(firstPoint.x, firstPoint.y, midPoint.x, midPoint.y) - straightAngle);
            }
        }
        return (midPointCount > 0 ? sumAngleDiff / ((double) midPointCount) : 0) > 7.5;
    }

    /**
     * Needs a length over 100 and at least five points.
     */
    public final boolean isLongEnough() {
        return getLength() > ((float) 100) && this.points.size() > 4;
    }

    public final List<Point> getPoints() {
        return this.points;
    }

    /**
     * Sums the distances between consecutive points in list order; fewer than two points gives 0.
     * Example: (0, 0), (3, 4), (3, 10) gives 5 + 6 = 11.
     */
    public final float getLength() {
        if (this.points.size() < 2) {
            return 0.0f;
        }
        float totalDist = 0.0f;
        for (int i = 0; i < this.points.size(); i++) {
            if (i < this.points.size() - 1) {
                totalDist += Companion.distanceInt(this.points.get(i).x, this.points.get(i).y, this.points.get(i + 1).x, this.points.get(i + 1).y);
            }
        }
        return totalDist;
    }

    /**
     * Bounds are inclusive. Heart: dominant rejects 45..360, passive accepts 135..180. Life
     * accepts 210..330 for either hand. Head: dominant accepts 180..240, passive rejects 0..300.
     */
    public final boolean rejectsAngle(int angle) {
        boolean inExpectedRange;
        // Returns true when the angle falls outside the accepted range. For example, a dominant
        // heart line at 30 is accepted, so the result is false, while a passive heart line at 200
        // is rejected.
        switch (this.type) {
            case HEART:
                inExpectedRange = this.palm == Hand.DOMINANT ? 45 > angle || 360 < angle : angle >= 135 && angle <= 180;
                return !inExpectedRange;
            case LIFE:
                return !(angle >= 210 && angle <= 330);
            case HEAD:
                inExpectedRange = this.palm == Hand.DOMINANT ? angle >= 180 && angle <= 240 : angle < 0 || 300 < angle;
                return !inExpectedRange;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final float distanceBetween(Point p1, Point p2) {
            return distanceInt(p1.x, p1.y, p2.x, p2.y);
        }

        public final float distanceInt(int x1, int y1, int x2, int y2) {
            return distance((float) x1, (float) y1, (float) x2, (float) y2);
        }

        public final float distance(float x1, float y1, float x2, float y2) {
            // Square root, taken as a power of 0.5, of the summed squared differences; (0, 0) to
            // (3, 4) gives 5.
            return (float) Math.pow((float) Math.pow(Math.abs(x1 - x2), 2) + ((float) Math.pow(Math.abs(y1 - y2), 2)), 0.5f);
        }
    }
}
