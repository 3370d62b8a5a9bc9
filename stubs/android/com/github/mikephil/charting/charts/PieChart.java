// Stand-in for the chart library's PieChart (com.github.mikephil.charting, old API): only the members
// and protected fields this project's subclasses and callers use. It draws plain slices.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;

/**
 * Pie chart: slices sized by their share of the total, starting at the rotation angle, with an
 * optional hole and centre text.
 */
public class PieChart extends Chart<PieData> {
    protected float mRotationAngle = 270f;
    private float[] mDrawAngles = new float[0];
    private float[] mAbsoluteAngles = new float[0];
    private boolean mDrawHole = true;
    private boolean mDrawXVals = true;
    private boolean mUsePercentValues = false;
    private float mHoleRadiusPercent = 50f;
    private String mCenterText;
    private final Paint mCenterTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PieChart(Context context) {
        super(context);
        init();
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mCenterTextPaint.setTextAlign(Paint.Align.CENTER);
        mCenterTextPaint.setColor(Color.BLACK);
        mCenterTextPaint.setTextSize(Utils.convertDpToPixel(12f));
        mHolePaint.setColor(Color.WHITE);
    }

    @Override
    protected void calcMinMax() {
        if (mData == null) {
            return;
        }
        int count = mData.getYValCount();
        mDrawAngles = new float[count];
        mAbsoluteAngles = new float[count];
        float sum = mData.getYValueSum();
        int cnt = 0;
        for (PieDataSet set : mData.getDataSets()) {
            for (Entry entry : set.getYVals()) {
                mDrawAngles[cnt] = sum == 0f ? 0f : Math.abs(entry.getVal()) / sum * 360f;
                mAbsoluteAngles[cnt] = (cnt == 0 ? 0f : mAbsoluteAngles[cnt - 1]) + mDrawAngles[cnt];
                cnt++;
            }
        }
    }

    @Override
    protected void drawData() {
        PointF center = getCenterCircleBox();
        float radius = getRadius();
        RectF box = new RectF(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
        float angle = mRotationAngle;
        int cnt = 0;
        for (PieDataSet set : mData.getDataSets()) {
            ArrayList<Entry> entries = set.getYVals();
            for (int j = 0; j < entries.size(); j++) {
                float sweep = mDrawAngles[cnt] - set.getSliceSpace() / 2f;
                mRenderPaint.setColor(set.getColor(j));
                mDrawCanvas.drawArc(box, angle + set.getSliceSpace() / 4f, Math.max(0f, sweep) * mPhaseY, true, mRenderPaint);
                angle += mDrawAngles[cnt] * mPhaseX;
                cnt++;
            }
        }
        if (mDrawHole) {
            mDrawCanvas.drawCircle(center.x, center.y, radius / 100f * mHoleRadiusPercent, mHolePaint);
        }
        if (mCenterText != null) {
            String[] lines = mCenterText.split("\n");
            float lineHeight = mCenterTextPaint.descent() - mCenterTextPaint.ascent();
            float y = center.y - lineHeight * (lines.length - 1) / 2f;
            for (String line : lines) {
                mDrawCanvas.drawText(line, center.x, y, mCenterTextPaint);
                y += lineHeight;
            }
        }
    }

    @Override
    protected void drawValues() {
        if (!mDrawYValues) {
            return;
        }
        PointF center = getCenterCircleBox();
        float labelRadius = getRadius() * 0.7f;
        int cnt = 0;
        for (PieDataSet set : mData.getDataSets()) {
            for (Entry entry : set.getYVals()) {
                double angle = Math.toRadians(mRotationAngle + mAbsoluteAngles[cnt] - mDrawAngles[cnt] / 2f);
                float x = (float) (labelRadius * Math.cos(angle) + center.x);
                float y = (float) (labelRadius * Math.sin(angle) + center.y);
                float value = mUsePercentValues ? getPercentOfTotal(entry.getVal()) : entry.getVal();
                String text = mValueFormatter.getFormattedValue(value);
                mDrawCanvas.drawText(mDrawUnitInChart ? text + mUnit : text, x, y, mValuePaint);
                cnt++;
            }
        }
    }

    public PointF getCenterCircleBox() {
        return new PointF(mContentRect.centerX(), mContentRect.centerY());
    }

    public float getRadius() {
        return Math.min(mContentRect.width(), mContentRect.height()) / 2f;
    }

    public float[] getDrawAngles() {
        return mDrawAngles;
    }

    public float[] getAbsoluteAngles() {
        return mAbsoluteAngles;
    }

    /** The value's share of the sum of all values, in percent. */
    public float getPercentOfTotal(float val) {
        float sum = mData == null ? 0f : mData.getYValueSum();
        return sum == 0f ? 0f : val / sum * 100f;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    public boolean isDrawHoleEnabled() {
        return mDrawHole;
    }

    public void setDrawXValues(boolean enabled) {
        mDrawXVals = enabled;
    }

    public boolean isDrawXValuesEnabled() {
        return mDrawXVals;
    }

    public boolean isUsePercentValuesEnabled() {
        return mUsePercentValues;
    }

    public void setHoleRadius(float percent) {
        mHoleRadiusPercent = percent;
    }

    public void setTransparentCircleRadius(float percent) {
    }

    public void setRotationAngle(float angle) {
        mRotationAngle = angle;
    }

    public void setCenterText(String text) {
        mCenterText = text;
    }

    public void setCenterTextSize(float size) {
        mCenterTextPaint.setTextSize(Utils.convertDpToPixel(size));
    }

    public void setCenterTextTypeface(Typeface typeface) {
        mCenterTextPaint.setTypeface(typeface);
    }
}
