package com.app.ral.views.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.app.devlib.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Energy bar chart. Each value gets a slot of fixed width, so the view grows wider with the data
 * (it sits in a horizontal scroll view). Values run from 0 at the bottom to max at the top of the
 * full height, matching the tick labels drawn beside the chart; each slot's label is drawn at the
 * foot of its bar.
 */
public class BarView extends View {

    private List<String> bottomTextList = new ArrayList<>();
    private List<Float> dataList = new ArrayList<>();
    private int max;

    private final int slotWidth;
    private final int barWidth;
    private final int defaultHeight;
    private final float textPadding;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF barRect = new RectF();

    public BarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        slotWidth = Utils.dip2px(context, 40);
        barWidth = Utils.dip2px(context, 18);
        defaultHeight = Utils.dip2px(context, 160);
        textPadding = Utils.dip2px(context, 3);

        barPaint.setColor(Color.parseColor("#8CC4FF"));
        barPaint.setStyle(Paint.Style.FILL);

        linePaint.setColor(Color.parseColor("#D5DAE1"));
        linePaint.setStrokeWidth(Utils.dip2px(context, 1));

        textPaint.setColor(Color.parseColor("#242C38"));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * One label per bar, e.g. the hour or the day of each value.
     */
    public void setBottomTextList(List<String> list) {
        this.bottomTextList = list;
        // The slot count sets the width, so a new list needs a new measure as well as a redraw.
        requestLayout();
        invalidate();
    }

    /**
     * Values and the axis top, both in hundredths. max may be 0 when every value is 0.
     */
    public void setDataList(List<Float> data, int max) {
        this.dataList = data;
        this.max = max;
        requestLayout();
        invalidate();
    }

    private int getSlotCount() {
        // The longer list decides the count, so values without labels, or labels without values,
        // still get a slot.
        return Math.max(dataList.size(), bottomTextList.size());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width comes from the data. An exact parent size can only widen it, and any other
        // mode ignores the parent's limit, so the scroll view always has the full chart to scroll.
        int contentWidth = getPaddingLeft() + getSlotCount() * slotWidth + getPaddingRight();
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
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        float chartHeight = bottom - top;
        float left = getPaddingLeft();

        canvas.drawLine(left, bottom, getWidth() - getPaddingRight(), bottom, linePaint);

        for (int i = 0; i < dataList.size(); i++) {
            Float value = dataList.get(i);
            float ratio = 0;
            // A null value or a max of 0 gives a zero-height bar. A value above max stops at the
            // top. Both are in hundredths, so 1250 against 2500 fills half the height.
            if (max > 0 && value != null) {
                ratio = Math.max(0f, Math.min(1f, value / max));
            }
            // The bar is centred in its slot, with (40 - 18) / 2 = 11dp on each side.
            float barLeft = left + i * slotWidth + (slotWidth - barWidth) / 2f;
            barRect.set(barLeft, bottom - ratio * chartHeight, barLeft + barWidth, bottom);
            canvas.drawRect(barRect, barPaint);
        }

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // The baseline puts the text's descent textPadding above the axis, so each label sits
        // inside the foot of its bar.
        float textY = bottom - textPadding - fm.descent;
        for (int i = 0; i < bottomTextList.size(); i++) {
            String text = bottomTextList.get(i);
            if (text == null) continue;
            canvas.drawText(text, left + i * slotWidth + slotWidth / 2f, textY, textPaint);
        }
    }
}
