package com.app.ral.views.charts.tempchart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.app.devlib.models.TempTendBean;
import com.app.devlib.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Temperature trend line. Each point gets a slot at least 48dp wide (wider if its time label
 * needs it), so the view grows wider with the data inside its horizontal scroll view. The points
 * are joined by a line, each labelled with its value above and its time below.
 */
public class PolylineView extends View {

    private List<TempTendBean> list = new ArrayList<>();

    private int slotWidth;
    private final int minSlotWidth;
    private final int defaultHeight;
    private final float pointRadius;
    private final float gap;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public PolylineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        minSlotWidth = Utils.dip2px(context, 48);
        slotWidth = minSlotWidth;
        defaultHeight = Utils.dip2px(context, 300);
        pointRadius = Utils.dip2px(context, 3);
        gap = Utils.dip2px(context, 6);

        linePaint.setColor(Color.parseColor("#0079FF"));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(Utils.dip2px(context, 2));

        pointPaint.setColor(Color.parseColor("#0079FF"));
        pointPaint.setStyle(Paint.Style.FILL);

        gridPaint.setColor(Color.parseColor("#E6EAF0"));
        gridPaint.setStrokeWidth(Utils.dip2px(context, 1));

        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
                context.getResources().getDisplayMetrics());
        timePaint.setColor(Color.parseColor("#666A73"));
        timePaint.setTextAlign(Paint.Align.CENTER);
        timePaint.setTextSize(textSize);

        valuePaint.setColor(Color.parseColor("#242C38"));
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTextSize(textSize);
    }

    /**
     * type is the range the points cover: 0 day, 1 month, 2 year. The time labels are shown as
     * the server sends them.
     */
    public void refreshData(int type, List<TempTendBean> list) {
        // The list must not be null: it is iterated here and in onDraw.
        this.list = list;
        float widest = 0;
        for (TempTendBean bean : list) {
            if (bean.time != null) {
                widest = Math.max(widest, timePaint.measureText(bean.time));
            }
        }
        // The slot is the widest time label plus a gap on each side, but never under 48dp, so
        // neighbouring labels don't touch.
        slotWidth = Math.max(minSlotWidth, (int) (widest + 2 * gap));
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int contentWidth = getPaddingLeft() + list.size() * slotWidth + getPaddingRight();
        int width = contentWidth;
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            width = Math.max(contentWidth, MeasureSpec.getSize(widthMeasureSpec));
        }
        int height = resolveSize(defaultHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint.FontMetrics fm = timePaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        // Room is kept above the plot for one line of value text plus two gaps, so the highest
        // point's label stays inside the view.
        float plotTop = getPaddingTop() + textHeight + gap * 2;
        float timeBaseline = getHeight() - getPaddingBottom() - gap - fm.descent;
        // ascent is negative, so this ends the plot two gaps above the top of the time text.
        float plotBottom = timeBaseline + fm.ascent - gap * 2;
        // If padding and text leave no plot height, nothing is drawn, not even the grid.
        if (plotBottom <= plotTop) return;

        // Four horizontal guide lines over the plot area.
        for (int i = 0; i < 4; i++) {
            // Dividing by 3 places the four lines at 0, 1/3, 2/3 and the full plot height.
            float y = plotTop + (plotBottom - plotTop) * i / 3f;
            canvas.drawLine(left, y, right, y, gridPaint);
        }
        if (list.isEmpty()) return;

        float min = Float.MAX_VALUE;
        // -Float.MAX_VALUE is used because Float.MIN_VALUE is the smallest positive float, not the
        // most negative.
        float max = -Float.MAX_VALUE;
        for (TempTendBean bean : list) {
            min = Math.min(min, bean.value);
            max = Math.max(max, bean.value);
        }
        // A flat line is drawn in the middle; otherwise the values span the plot with a margin.
        float span = max - min;
        float low, high;
        // With equal values, ±1 keeps high - low non-zero. The division below would otherwise be
        // by zero.
        if (span == 0) {
            low = min - 1;
            high = max + 1;
        } else {
            // A 10% margin at each end. Values 20..30 map to 19..31, so the extremes sit 1/12 of
            // the height inside the plot.
            low = min - span * 0.1f;
            high = max + span * 0.1f;
        }

        path.reset();
        // The positions are kept so the points and labels are drawn in a second pass, on top of
        // the line.
        float[] xs = new float[list.size()];
        float[] ys = new float[list.size()];
        for (int i = 0; i < list.size(); i++) {
            TempTendBean bean = list.get(i);
            xs[i] = left + i * slotWidth + slotWidth / 2f;
            ys[i] = plotBottom - (bean.value - low) / (high - low) * (plotBottom - plotTop);
            if (i == 0) {
                path.moveTo(xs[i], ys[i]);
            } else {
                path.lineTo(xs[i], ys[i]);
            }
        }
        canvas.drawPath(path, linePaint);

        for (int i = 0; i < list.size(); i++) {
            TempTendBean bean = list.get(i);
            canvas.drawCircle(xs[i], ys[i], pointRadius, pointPaint);
            canvas.drawText(formatValue(bean.value) + "°", xs[i], ys[i] - pointRadius - gap, valuePaint);
            if (bean.time != null) {
                canvas.drawText(bean.time, xs[i], timeBaseline, timePaint);
            }
        }
    }

    /**
     * 26.0 shows as "26", 26.5 as "26.5".
     */
    private String formatValue(float value) {
        // Rounding to one decimal comes first, so 25.96 becomes 26.0 and shows as "26".
        float rounded = Math.round(value * 10) / 10f;
        if (rounded == (int) rounded) {
            return String.valueOf((int) rounded);
        }
        return String.valueOf(rounded);
    }
}
