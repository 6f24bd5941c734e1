package com.app.ral.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.app.devlib.util.Utils;

/**
 * Temperature gauge around the set-temperature text: a 270° ring open at the bottom, filled from
 * its start up to current/max, running from cool blue to warm orange. It mirrors the temperature
 * slider (max = maxTemp - minTemp, current = its progress).
 */
public class ProgressViewNew extends View {

    /**
     * Canvas angles are in degrees, clockwise from 3 o'clock. A start of 135° is the lower left
     * and the end, 135 + 270 = 405°, is the lower right, which leaves a 90° gap at the bottom.
     */
    private static final float START_ANGLE = 135;
    private static final float SWEEP_ANGLE = 270;

    // Default range 16..40.
    private int maxCount = 24;
    private int currentCount;

    private final int defaultSize;
    private final float strokeWidth;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public ProgressViewNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        defaultSize = Utils.dip2px(context, 180);
        strokeWidth = Utils.dip2px(context, 10);

        trackPaint.setColor(Color.parseColor("#E6EAF0"));
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);

        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(strokeWidth);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setMaxCount(int max) {
        this.maxCount = max;
        invalidate();
    }

    public void setCurrentCount(int count) {
        this.currentCount = count;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view is 180dp square unless the parent sets an exact size or a smaller limit.
        setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec), resolveSize(defaultSize, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float cx = w / 2f;
        float cy = h / 2f;
        // The gradient runs along the ring from its start (135°) to its end (135° + 270°); it
        // begins 10° early so the round cap at the start stays blue.
        int blue = Color.parseColor("#0079FF");
        SweepGradient gradient = new SweepGradient(cx, cy,
                new int[]{blue, blue, Color.parseColor("#FF7A45")},
                new float[]{0f, 10f / 360f, (SWEEP_ANGLE + 10f) / 360f});
        Matrix matrix = new Matrix();
        // A SweepGradient's position 0 sits at 0° (3 o'clock). Rotating it by 135 - 10 = 125°
        // moves that point to 10° before the ring's start.
        matrix.setRotate(START_ANGLE - 10f, cx, cy);
        gradient.setLocalMatrix(matrix);
        fillPaint.setShader(gradient);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        // Half the stroke is taken off so the stroke stays inside the view. For example, a 180dp
        // view with a 10dp stroke gives an 85dp radius.
        float radius = Math.min(w, h) / 2f - strokeWidth / 2f;
        // When padding leaves no room, nothing is drawn, not even the track.
        if (radius <= 0) return;
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        rect.set(cx - radius, cy - radius, cx + radius, cy + radius);

        canvas.drawArc(rect, START_ANGLE, SWEEP_ANGLE, false, trackPaint);

        // The ratio is clamped to 0..1, so progress out of range neither overfills the ring nor
        // draws backwards, and a maxCount of 0 or less draws no fill. For example, max 24 and
        // current 12 fill 135°.
        float ratio = maxCount > 0 ? Math.max(0f, Math.min(1f, currentCount * 1f / maxCount)) : 0f;
        if (ratio > 0) {
            canvas.drawArc(rect, START_ANGLE, SWEEP_ANGLE * ratio, false, fillPaint);
        }
    }
}
