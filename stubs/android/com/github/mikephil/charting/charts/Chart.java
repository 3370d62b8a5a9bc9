// Stand-in for the chart library's Chart base view (com.github.mikephil.charting, old API): only the
// members and protected fields this project's subclasses and callers use. It draws plain shapes.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ValueFormatter;

import java.text.DecimalFormat;

/**
 * Base view of all charts: holds the data, the value text settings and the content area, and on
 * each draw paints the data and then its value labels.
 */
public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {
    protected T mData;
    protected Canvas mDrawCanvas;
    protected Paint mValuePaint;
    protected Paint mRenderPaint;
    protected ValueFormatter mValueFormatter;
    protected boolean mDrawYValues = true;
    protected boolean mDrawUnitInChart = false;
    protected String mUnit = "";
    protected float mPhaseX = 1f;
    protected float mPhaseY = 1f;
    protected String mDescription = "";
    protected final RectF mContentRect = new RectF();

    public Chart(Context context) {
        super(context);
        init();
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mValuePaint.setColor(Color.rgb(63, 63, 63));
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint.setTextSize(Utils.convertDpToPixel(9f));
        mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRenderPaint.setStyle(Paint.Style.FILL);
        final DecimalFormat format = new DecimalFormat("###,###,###,##0.0");
        mValueFormatter = new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return format.format(value);
            }
        };
    }

    public void setData(T data) {
        mData = data;
        notifyDataSetChanged();
        invalidate();
    }

    /** Recomputes what the drawing needs from the data. */
    public void notifyDataSetChanged() {
        calcMinMax();
    }

    protected void calcMinMax() {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float offset = Utils.convertDpToPixel(10f);
        mContentRect.set(getPaddingLeft() + offset, getPaddingTop() + offset,
                w - getPaddingRight() - offset, h - getPaddingBottom() - offset);
        calcMinMax();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mContentRect.width() <= 0 || mContentRect.height() <= 0) {
            return;
        }
        mDrawCanvas = canvas;
        drawData();
        drawValues();
        if (mDescription != null && mDescription.length() > 0) {
            canvas.drawText(mDescription, getWidth() - mValuePaint.measureText(mDescription),
                    getHeight() - mValuePaint.descent(), mValuePaint);
        }
    }

    /** Paints the data itself (slices, bars, lines). */
    protected abstract void drawData();

    /** Paints the value labels. */
    protected abstract void drawValues();

    public void animateXY(int durationMillisX, int durationMillisY) {
        // No animation in this stand-in: the chart shows its final state at once.
        mPhaseX = 1f;
        mPhaseY = 1f;
        invalidate();
    }

    public void setDescription(String desc) {
        mDescription = desc;
    }

    public void setDrawLegend(boolean enabled) {
    }

    public void setDrawMarkerViews(boolean enabled) {
    }

    public void setDrawYValues(boolean enabled) {
        mDrawYValues = enabled;
    }

    public void setDrawUnitsInChart(boolean enabled) {
        mDrawUnitInChart = enabled;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public void setValueTextColor(int color) {
        mValuePaint.setColor(color);
    }

    public void setValueTextSize(float size) {
        mValuePaint.setTextSize(Utils.convertDpToPixel(size));
    }

    public void setValueTypeface(Typeface typeface) {
        mValuePaint.setTypeface(typeface);
    }
}
