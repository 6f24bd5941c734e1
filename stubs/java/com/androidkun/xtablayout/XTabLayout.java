// Stand-in for the XTabLayout library (com.androidkun:XTabLayout): only the members this app calls.
package com.androidkun.xtablayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A scrollable row of text tabs, one per page of a ViewPager's adapter. The selected tab has blue
 * text and a blue underline; tapping a tab shows its page, swiping the pager selects its tab.
 */
public class XTabLayout extends HorizontalScrollView {

    private static final int COLOR_NORMAL = 0xFF666666;
    private static final int COLOR_SELECTED = 0xFF1E88E5;

    private final LinearLayout strip;
    private final Paint linePaint = new Paint();
    private final float density;
    private ViewPager viewPager;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selectTab(position);
        }
    };

    public XTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        linePaint.setColor(COLOR_SELECTED);
        setHorizontalScrollBarEnabled(false);
        // Tabs share the width equally when they fit, and scroll when they don't.
        setFillViewport(true);
        strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        addView(strip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Rebuilds the tabs from the pager's current adapter; called again after a new adapter is set.
     */
    public void setupWithViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        pager.addOnPageChangeListener(pageListener);
        strip.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            strip.addView(newTab(adapter.getPageTitle(i), i), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        selectTab(pager.getCurrentItem());
    }

    private TextView newTab(CharSequence title, final int position) {
        TextView tab = new TextView(getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                if (isSelected()) {
                    // Underline as wide as the title, along the bottom edge (a single-line
                    // TextView draws scrolled, hence the scroll offsets).
                    float textWidth = getPaint().measureText(getText().toString());
                    float left = getScrollX() + (getWidth() - textWidth) / 2f;
                    float bottom = getScrollY() + getHeight();
                    canvas.drawRect(left, bottom - 2 * density, left + textWidth, bottom, linePaint);
                }
            }
        };
        tab.setText(title);
        tab.setSingleLine(true);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tab.setTextColor(COLOR_NORMAL);
        int padH = (int) (12 * density);
        int padV = (int) (10 * density);
        tab.setPadding(padH, padV, padH, padV);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(position);
            }
        });
        return tab;
    }

    private void selectTab(int position) {
        for (int i = 0; i < strip.getChildCount(); i++) {
            TextView tab = (TextView) strip.getChildAt(i);
            tab.setSelected(i == position);
            tab.setTextColor(i == position ? COLOR_SELECTED : COLOR_NORMAL);
        }
        final View selected = strip.getChildAt(position);
        if (selected != null) {
            // Posted so it runs after layout; keeps the selected tab in view when the row scrolls.
            post(new Runnable() {
                @Override
                public void run() {
                    smoothScrollTo(selected.getLeft() - (getWidth() - selected.getWidth()) / 2, 0);
                }
            });
        }
    }
}
