// Stand-in for CircularProgressBar 1.2.x (not served): a small working replacement, a ring with an arc
// for the progress (0 to 100).
package com.budiyev.android.circularprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public final class CircularProgressBar extends View {
    /**
     * The maximum is fixed at 100 here, while the library lets it be set.
     */
    private static final float MAXIMUM = 100f;

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float progress;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * XML attributes are ignored. The stroke is a fixed 3 dp, and the colours are fixed to white
     * on a white ring at 0x33 alpha, where the library reads these from attributes.
     */
    public CircularProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float stroke = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(stroke);
        backgroundPaint.setColor(0x33FFFFFF);
        foregroundPaint.setStyle(Paint.Style.STROKE);
        foregroundPaint.setStrokeWidth(stroke);
        foregroundPaint.setStrokeCap(Paint.Cap.ROUND);
        foregroundPaint.setColor(0xFFFFFFFF);
    }

    public float getProgress() {
        return progress;
    }

    /** Clamped to 0..100. */
    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(MAXIMUM, progress));
        invalidate();
    }

    public void setForegroundStrokeWidth(float width) {
        foregroundPaint.setStrokeWidth(width);
        // This also sets the background ring's width, whereas the library sets that width
        // separately through setBackgroundStrokeWidth.
        backgroundPaint.setStrokeWidth(width);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = foregroundPaint.getStrokeWidth() / 2f;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) return;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        bounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
        canvas.drawOval(bounds, backgroundPaint);
        canvas.drawArc(bounds, -90f, 360f * progress / MAXIMUM, false, foregroundPaint);
    }
}
