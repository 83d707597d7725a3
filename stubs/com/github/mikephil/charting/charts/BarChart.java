// Stands in for MPAndroidChart's BarChart (com.github.mikephil.charting), which is not served:
// a plain view that draws the bars of its data, scaled to the highest, with each data set's label
// above them.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

public class BarChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(BarData data) {
        this.data = data;
    }

    public BarData getData() {
        return data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data this stub draws nothing, whereas MPAndroidChart's charts draw their no-data
        // text in the middle of the view.
        if (data == null) {
            return;
        }
        float textSize = 14 * getResources().getDisplayMetrics().density;
        paint.setTextSize(textSize);
        float top = 0;
        float max = 0;
        int count = 0;
        for (BarDataSet set : data.getDataSets()) {
            top += textSize * 1.5F;
            paint.setColor(Color.DKGRAY);
            canvas.drawText(set.getLabel(), 0, top, paint);
            for (BarEntry entry : set.getValues()) {
                max = Math.max(max, entry.getY());
                count = Math.max(count, (int) entry.getX() + 1);
            }
        }
        if (count == 0) {
            return;
        }
        float slot = getWidth() / (float) count;
        float height = getHeight() - top - textSize / 2;
        for (BarDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            for (BarEntry entry : set.getValues()) {
                float barTop = getHeight() - (max > 0 ? entry.getY() / max * height : 0);
                canvas.drawRect(entry.getX() * slot + slot / 8, barTop, (entry.getX() + 1) * slot - slot / 8, getHeight(), paint);
            }
        }
    }
}
