/*
 * Draws smoothed strokes per color. Each addPoint appends to that color's point list, rebuilds a
 * Path from the whole list, paints it into an off-screen bitmap and keeps it for onDraw. onDraw
 * draws the stored paths in the order colors were first used, then the bitmap on top.
 * onSizeChanged sizes the bitmap, and clear empties it along with the points and paths.
 */
package com.mivelor.zodiac.view.activity.palm.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import app.analytics.AnalyticsLogger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ResultCanvas extends View {

    public final Paint bitmapPaint;
    public final Map<Integer, Paint> paintsByColor;
    public final Map<Paint, List<Point>> pointsByPaint;
    /**
     * Holds only the latest path per paint; each addPoint replaces it with one rebuilt from all
     * points.
     */
    public final Map<Paint, Path> pathsByPaint;

    public Canvas canvas;
    public Bitmap bitmap;

    public ResultCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);

        bitmapPaint = new Paint(Paint.DITHER_FLAG);

        paintsByColor = new LinkedHashMap<>();
        pointsByPaint = new LinkedHashMap<>();
        pathsByPaint = new LinkedHashMap<>();
    }

    /**
     * Creates one round-capped 16 px stroke paint per color and caches it, so the same instance
     * keys both pointsByPaint and pathsByPaint.
     */
    public final Paint paintForColor(int color) {
        Paint paint = paintsByColor.get(color);
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            paint.setColor(color);
            paint.setStrokeWidth(16f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setDither(true);
            paint.setAntiAlias(true);

            paintsByColor.put(color, paint);
        }
        return paint;
    }

    public final void addPoint(int color, Point point) {
        try {
            Paint p = paintForColor(color);
            List<Point> points = pointsByPaint.get(p);

            if (points == null) {
                points = new ArrayList<>();
                pointsByPaint.put(p, points);
            }

            points.add(point);
            pointsByPaint.put(p, points);

            // A single point builds no path. For (0,0),(10,0),(20,10) the loop does moveTo (0,0),
            // then a curve with control (0,0) to the midpoint (5,0), then at the last index a line
            // to the previous point (10,0), since lastX/lastY are not advanced there.
            if (points.size() > 1) {
                // Smooth the collected points into quadratic segments.
                Path path = new Path();

                float lastX = 0;
                float lastY = 0;

                for (int i = 0, size = points.size(); i < size; i++) {
                    float x = points.get(i).x;
                    float y = points.get(i).y;

                    if (i == 0) {
                        path.moveTo(x, y);
                    } else if (i == points.size() - 1) {
                        path.lineTo(lastX, lastY);
                        if (canvas != null) {
                            // Redraws the whole path into the bitmap on each call, so the bitmap
                            // accumulates every version of the stroke until clear.
                            canvas.drawPath(path, p);
                        }
                        continue;
                    } else {
                        path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                    }
                    lastX = x;
                    lastY = y;
                }
                pathsByPaint.put(p, path);
            }

            invalidate();
        } catch (Exception e) {
            // Failures are reported to AnalyticsLogger, and the view is not invalidated.
            AnalyticsLogger.INSTANCE.logThrowable(e);
        }
    }

    public final void clear() {
        if (bitmap != null) {
            bitmap.eraseColor(Color.TRANSPARENT);
        }
        // Paints stay cached, so each color keeps its drawing order after clear.
        pointsByPaint.clear();
        pathsByPaint.clear();
        invalidate();
        System.gc();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (canvas == null) {
            return;
        }

        for (Map.Entry<Integer, Paint> paintEntry : paintsByColor.entrySet()) {
            Paint p = paintEntry.getValue();

            Path path = pathsByPaint.get(p);
            if (path != null) {
                canvas.drawPath(path, p);
            }
        }
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0f, 0f, bitmapPaint);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }
}
