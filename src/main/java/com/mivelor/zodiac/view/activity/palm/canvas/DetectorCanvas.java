/*
 * Overlays detection markers on the view. Callers add single points, point sets or a
 * RegionOfInterest outline under a color, and each color maps to one cached fill paint that keys
 * the stored points and paths. Every successful add invalidates the view. onDraw walks the colors
 * in first-use order, plotting points with their own paint and paths with the shared red stroke.
 */
package com.mivelor.zodiac.view.activity.palm.canvas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import app.palm.PalmScannerConfig;
import app.palm.RegionOfInterest;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class DetectorCanvas extends View {

    public final Paint strokePaint;
    /**
     * Never emptied, not even by clear, and its insertion order is the drawing order in onDraw.
     */
    public final Map<Integer, Paint> paintsByColor;
    public final Map<Paint, Set<Point>> pointsByPaint;
    public final Map<Paint, Set<Path>> pathsByPaint;

    public DetectorCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        paintsByColor = new LinkedHashMap<>();
        pointsByPaint = new LinkedHashMap<>();

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        strokePaint.setColor(Color.RED);
        strokePaint.setStrokeWidth(16f);
        strokePaint.setStyle(Paint.Style.STROKE);

        pathsByPaint = new LinkedHashMap<>();
    }

    /**
     * Repeat calls for a color return the same instance, which lets it serve as a map key. The
     * stroke width from PalmScannerConfig.getStepCount() sets the size of the dot that drawPoint
     * plots.
     */
    public final Paint paintForColor(int color) {
        Paint paint = paintsByColor.get(color);
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            paint.setStrokeWidth(PalmScannerConfig.getStepCount());
            paint.setStyle(Paint.Style.FILL);
            paintsByColor.put(color, paint);
        }
        return paint;
    }

    public final void addPoint(int color, Point point) {
        // An exception anywhere in the add is swallowed, and the view is then not invalidated.
        try {
            Paint p = paintForColor(color);
            Set<Point> points = pointsByPaint.get(p);
            if (points == null) {
                points = new LinkedHashSet<>();
                pointsByPaint.put(p, points);
            }
            points.add(point);
            pointsByPaint.put(p, points);
            invalidate();
        } catch (Exception ignored) {
        }
    }

    // Collects the outline of the region as individual points.
    public final void addRegion(int color, RegionOfInterest roi) {
        Set<Point> points = new LinkedHashSet<>();
        // Both loops are inclusive, so corners come out twice and the set keeps one copy: left 0,
        // right 2, top 0, bottom 1 gives six points, (0,0),(0,1),(1,0),(1,1),(2,0),(2,1).
        for (int x = roi.getLeft(); x <= roi.getRight(); x++) {
            points.add(new Point(x, roi.getTop()));
            points.add(new Point(x, roi.getBottom()));
        }
        for (int y = roi.getTop(); y <= roi.getBottom(); y++) {
            points.add(new Point(roi.getLeft(), y));
            points.add(new Point(roi.getRight(), y));
        }
        addPoints(color, points);
    }

    /**
     * Merges the whole set into the color's points with a single invalidate instead of one per
     * point.
     */
    public final void addPoints(int color, Set<? extends Point> points) {
        try {
            Paint p = paintForColor(color);
            Set<Point> s = pointsByPaint.get(p);
            if (s == null) {
                s = new LinkedHashSet<>();
                pointsByPaint.put(p, s);
            }
            s.addAll(points);
            pointsByPaint.put(p, s);
            invalidate();
        } catch (Exception ignored) {
        }
    }

    public final void clear() {
        pathsByPaint.clear();
        pointsByPaint.clear();
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (canvas == null) {
            return;
        }
        // Only colors registered through paintForColor are drawn, and each color's points go down
        // before its paths.
        for (Map.Entry<Integer, Paint> paintEntry : paintsByColor.entrySet()) {
            Paint p = paintEntry.getValue();
            Set<Point> points = pointsByPaint.get(p);
            if (points != null) {
                for (Point point : points) {
                    canvas.drawPoint(point.x, point.y, p);
                }
            }
            Set<Path> paths = pathsByPaint.get(p);
            if (paths != null) {
                for (Path path : paths) {
                    canvas.drawPath(path, strokePaint);
                }
            }
        }
    }
}
