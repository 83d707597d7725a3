/*
 * Chooses a display unit for byte counts and divides values into it, using 1024-based steps and
 * unit labels read from string resources. The labels sit in static fields that each constructor
 * overwrites, so all instances share the latest ones. A scale is passed around as one of those
 * label strings, which doConversion matches by equality.
 */
package com.sollevel.usage;

import android.content.Context;

import com.sollevel.R;

public class ScaleHelper {

	private static  String byteUnit;
	private static  String kb;
	private static  String mb;
	private static  String gb;
	private static  String tb;
	
	private final static double base = 1024.0;
	private final static double KB = base;
	private final static double MB = 1024 * base;
	private final static double GB = 1024 * 1024 * base;
	private final static double TB = 1024 * 1024 * 1024 * base;

	private Context mContext;

	public ScaleHelper(Context ctx) {
		mContext = ctx;
		byteUnit = mContext.getResources().getString(R.string.bite);
		kb =  mContext.getResources().getString(R.string.kilobyte); 
		mb = mContext.getResources().getString(R.string.megabyte);
		gb = mContext.getResources().getString(R.string.gigabyte);
		tb = mContext.getResources().getString(R.string.terabyte);
	}

	private double doConversion(double value, String scale) {
		// Example: 3145728 bytes with the megabyte label gives 3.0; a label not matched, including
		// the byte one, returns the value unchanged.
		if (scale.equals(kb)) {
			value = value / KB;
		} else if (scale.equals(gb)) {
			value = value / GB;
		}
		else if (scale.equals(mb)) {
			value = value / MB;
		} else if (scale.equals(tb)) {
			value = value / TB;
		} else {
			// do nothing. (byteUnit) , its the lowest
		}

		return value;
	}

	public double[][] doConversion(double[][] chart, String scale) {
		
		for (int i = 0; i < chart.length; i++) {
			// Converts in place and returns the same array; every row is walked with the first
			// row's length.
			for (int j = 0; j < chart[0].length; j++) {
				chart[i][j] = doConversion(chart[i][j], scale);
			}
		}
		return chart;
	}

	public String getDefaultBaseUnit() {
		return mb;
	}

	public String getScaleForData(double value) {
		String scale = byteUnit;
		// Example: 5000 gives kilobytes and 2000000 gives megabytes.
		if (value > KB && value < MB) {
			scale = kb;
		} else if (value >= MB && value < GB) {
			scale = mb;
		} else if (value >= GB) {
			scale = gb;
		}
		return scale;
	}

	public String getScaleForData(double[][] chartData) {
		String scale = kb;
		double largest = 0;
		// Rows 0 and 1 are added column by column, so the chart needs at least two rows; the
		// largest column sum picks the unit, and anything below a megabyte, zero included, stays
		// in kilobytes.
		for (int i = 0; i < chartData[0].length; i++) {
			double temp = chartData[0][i] + chartData[1][i];
			if (temp > largest) {
				largest = temp;
			}
		}

		if (largest < MB) {
			scale = kb;
		} else if (largest >= MB && largest < GB) {
			scale = mb;
		} else if (largest >= GB) {
			scale = gb;
		}
		return scale;
	}

}
