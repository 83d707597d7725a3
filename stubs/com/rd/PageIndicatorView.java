// Stands in for PageIndicatorView (com.rd), which is not served: a row of dots, one a page of the
// pager it is given, the current page's dot filled.
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class PageIndicatorView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count;
    private int selection;

    public PageIndicatorView(Context context) {
        super(context);
    }

    /**
     * This stub hands the attributes only to View and reads none of the indicator's own XML
     * attributes, unlike PageIndicatorView, which takes dot count, radius and colours from them.
     */
    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setViewPager(ViewPager pager) {
        count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
        selection = pager.getCurrentItem();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selection = position;
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = getHeight() / 4F;
        float start = getWidth() / 2F - (count - 1) * radius * 1.5F;
        for (int page = 0; page < count; page++) {
            paint.setColor(page == selection ? Color.DKGRAY : Color.LTGRAY);
            canvas.drawCircle(start + page * radius * 3, getHeight() / 2F, radius, paint);
        }
    }
}
