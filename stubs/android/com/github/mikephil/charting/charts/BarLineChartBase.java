// Stand-in for the chart library's BarLineChartBase (com.github.mikephil.charting, old API): only what this project calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.Transformer;

/**
 * Base of charts with x and y axes: maps values to the content area through mTrans.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends DataSet<? extends Entry>>> extends Chart<T> {
    protected Transformer mTrans = new Transformer();
    protected int mMaxVisibleCount = 100;
    protected boolean mDrawBorder = true;
    protected boolean mDrawGridBackground = true;
    private final Paint gridPaint = new Paint();

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Width of the x range in value units. */
    protected abstract float getXRange();

    @Override
    protected void calcMinMax() {
        if (mData == null) {
            return;
        }
        float yMin = Math.min(0f, mData.getYMin());
        float yMax = Math.max(0f, mData.getYMax());
        float yRange = (yMax - yMin) * 1.1f;
        mTrans.prepare(mContentRect.left, mContentRect.top, mContentRect.width(), mContentRect.height(),
                0f, getXRange(), yMin, yRange);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData != null && mDrawGridBackground) {
            gridPaint.setColor(Color.rgb(240, 240, 240));
            gridPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(mContentRect, gridPaint);
        }
        if (mData != null && mDrawBorder) {
            gridPaint.setColor(Color.GRAY);
            gridPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(mContentRect, gridPaint);
        }
        super.onDraw(canvas);
    }

    public void setDrawBorder(boolean enabled) {
        mDrawBorder = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setDrawVerticalGrid(boolean enabled) {
    }

    public void setDrawHorizontalGrid(boolean enabled) {
    }

    public void setDrawXLabels(boolean enabled) {
    }

    public void setDrawYLabels(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    protected boolean isOffContentLeft(float p) {
        return p < mContentRect.left;
    }

    protected boolean isOffContentRight(float p) {
        return p > mContentRect.right + 1f;
    }

    protected boolean isOffContentTop(float p) {
        return p < mContentRect.top;
    }

    protected boolean isOffContentBottom(float p) {
        return p > mContentRect.bottom + 1f;
    }
}
