/*
 * Declares a page indicator bound to a ViewPager, with methods to bind it, set the current item,
 * register a listener and refresh. As a ViewPager.OnPageChangeListener it must also handle scroll
 * and selection callbacks.
 */
package com.sollevel.util;

import androidx.viewpager.widget.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
	   void setViewPager(ViewPager view);
	   void setViewPager(ViewPager view, int initialPosition);
	   void setCurrentItem(int item);
	   void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
	   void notifyDataSetChanged();
	   @Override
	   void onPageScrollStateChanged(int state);
	   @Override
	   void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
	   @Override
	   void onPageSelected(int position);
}
