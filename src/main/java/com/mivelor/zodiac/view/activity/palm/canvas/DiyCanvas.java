/*
 * Lets the user draw or erase freehand strokes inside a rectangle set by setBounds. While a finger
 * moves, the stroke is built in path and shown live by onDraw over the bitmap. When the finger
 * lifts, the stroke is drawn into the bitmap through canvas, which onSizeChanged creates to match
 * the view. Erasing clears pixels of that bitmap directly. getBitmap exposes the committed
 * drawing, and clear wipes it and returns to paint mode.
 */
package com.mivelor.zodiac.view.activity.palm.canvas;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;

import com.mivelor.zodiac.R;

public final class DiyCanvas extends View {

    public enum Mode {
        PAINT, ERASE
    }

    public Mode mode = Mode.PAINT;

    public float lastX;
    public float lastY;
    /**
     * True between the start and end of a paint stroke; a move inside the bounds extends the
     * stroke only while this is set and otherwise starts a new one.
     */
    public boolean drawing;

    /**
     * Read as coordinates rather than sizes, with width as x and height as y. While both stay
     * (0,0) no point is strictly inside, so no touch draws until setBounds is called.
     */
    public Size topLeft = new Size(0, 0);
    public Size bottomRight = new Size(0, 0);

    public final Path path;

    public Canvas canvas;
    public Bitmap bitmap;
    public final Paint drawPaint;
    public final Paint eraserPaint;
    public final Paint bitmapPaint;

    public DiyCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        path = new Path();

        bitmapPaint = new Paint(Paint.DITHER_FLAG);

        drawPaint = new Paint();
        drawPaint.setColor(context.getColor(R.color.purple12));
        drawPaint.setStrokeWidth(16f);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        drawPaint.setDither(true);
        drawPaint.setAntiAlias(true);

        eraserPaint = new Paint();
        eraserPaint.setAlpha(0x0);
        eraserPaint.setColor(Color.TRANSPARENT);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // Stroke width 48 combined with the 24 px circle radius used while erasing clears a solid
        // disc: the stroke spans radius 24−24=0 to 24+24=48.
        eraserPaint.setStrokeWidth(48f);
        eraserPaint.setStyle(Paint.Style.STROKE);
        eraserPaint.setStrokeJoin(Paint.Join.ROUND);
        eraserPaint.setStrokeCap(Paint.Cap.ROUND);
        eraserPaint.setDither(true);
        eraserPaint.setAntiAlias(true);
    }

    public final Bitmap getBitmap() {
        return bitmap;
    }

    public final void clear() {
        if (bitmap != null) {
            bitmap.eraseColor(Color.TRANSPARENT);
        }
        mode = Mode.PAINT;
        path.reset();
        invalidate();
        System.gc();
    }

    public final void setBounds(Size tl, Size bd) {
        topLeft = tl;
        bottomRight = bd;
    }

    public final Mode toggleMode() {
        mode = switch (mode) {
            case PAINT -> Mode.ERASE;
            case ERASE -> Mode.PAINT;
        };
        return mode;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (canvas == null) {
            return;
        }

        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0f, 0f, bitmapPaint);
        }

        Paint p = switch (mode) {
            case PAINT -> drawPaint;
            case ERASE -> eraserPaint;
        };

        // Draws the stroke in progress above the committed bitmap.
        canvas.drawPath(path, p);
        canvas.drawPath(path, drawPaint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A resize replaces the bitmap with a fresh transparent one, so strokes committed at the
        // old size are not carried over; createBitmap throws if w or h is zero.
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Touches are only handled strictly inside the bounds set by setBounds.
        boolean inside = (x > topLeft.getWidth() && x < bottomRight.getWidth() && y > topLeft.getHeight() && y < bottomRight.getHeight());
        Runnable down = () -> {
            if (mode == Mode.PAINT) {
                drawing = true;

                path.reset();
                path.moveTo(x, y);

                lastX = x;
                lastY = y;

                invalidate();
            }
        };
        Runnable move = () -> {
            switch (mode) {
                case PAINT -> {
                    float dx = Math.abs(x - lastX);
                    float dy = Math.abs(y - lastY);
                    // Moves under 4 px on both axes are ignored, and lastX/lastY stay put. From
                    // last (10,10) to (20,14), the path gets a curve with control (10,10) ending
                    // at the midpoint (15,12), which smooths the line.
                    if (dx >= 4 || dy >= 4) {
                        path.quadTo(lastX, lastY, (x + lastX) / 2f, (y + lastY) / 2f);
                        lastX = x;
                        lastY = y;
                    }
                }
                case ERASE -> {
                    if (canvas != null) {
                        canvas.drawCircle(x, y, 24f, eraserPaint);
                    }
                }
            }

            invalidate();
        };
        Runnable up = () -> {
            if (mode == Mode.PAINT) {
                drawing = false;

                // Commits the stroke into the bitmap and empties path so onDraw stops drawing it
                // live.
                path.lineTo(lastX, lastY);
                if (canvas != null) {
                    canvas.drawPath(path, drawPaint);
                }
                path.reset();

                invalidate();
            }
        };

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN -> {
                if (inside) {
                    down.run();
                }
            }
            // Entering the bounds mid-gesture starts a stroke and leaving them ends it, so a
            // stroke never crosses the edge.
            case MotionEvent.ACTION_MOVE -> {
                if (inside) {
                    if (drawing || mode == Mode.ERASE) {
                        move.run();
                    } else {
                        down.run();
                    }
                } else {
                    if (drawing) {
                        up.run();
                    }
                }
            }
            case MotionEvent.ACTION_UP -> {
                if (inside || drawing) {
                    up.run();
                }
            }
        }
        // Always consumes the event so the view keeps receiving the rest of the gesture.
        return true;
    }
}
