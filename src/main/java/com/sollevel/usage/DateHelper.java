/*
 * Builds date strings and billing-cycle dates from the current clock. The billing day of month
 * comes from the user's preference in getBillingDate and getCurrentMonthLastDay, and from a caller
 * argument elsewhere. Formatted strings use year-month-day, shifting Calendar's zero-based month
 * up by one.
 */
package com.sollevel.usage;

import android.content.Context;

import com.sollevel.data.UserPref;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateHelper {
	/**
	 * When true, getDateString treats its argument as minutes and adds hour and minute; it is
	 * false and not set anywhere in this class.
	 */
	private static boolean mDebug = false;
	
    /**
     * Moves the calendar to midnight of its current day.
     */
    private static void clearTimeFields(Calendar cal) {
    	cal.set(Calendar.HOUR_OF_DAY, 0);
    	cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
    }
	
	public static Date getBillingDate(Context ctx) {
		int billingDay = UserPref.getInstance(ctx).getMdsUsageStartDate();
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_MONTH, billingDay);
		clearTimeFields(cal);
		Date startDate = cal.getTime();
		
		// loop backwards 1 month until the date is < today.
		Date today = new Date();
		GregorianCalendar tempCal = new GregorianCalendar();
		// Example: billing day 15 and today the 10th of March, the 15th of March is not before
		// today, so one step back gives the 15th of February.
		while (!startDate.before(today)) {
			tempCal.setTime(startDate);
			int month = tempCal.get(GregorianCalendar.MONTH) - 1;
			if (month < 0) {
				month = 11;
				tempCal.set(GregorianCalendar.YEAR, tempCal.get(GregorianCalendar.YEAR)-1);
			}
			tempCal.set(GregorianCalendar.MONTH, month);
			startDate = tempCal.getTime();
		}
		tempCal.set(GregorianCalendar.DAY_OF_MONTH, billingDay);
		return tempCal.getTime();
	}
	
	public static String getCurrentDateHourString() {
		Calendar now = Calendar.getInstance();
		return String.format("%d-%02d-%02d %02d", 
				now.get(Calendar.YEAR), 
				now.get(Calendar.MONTH) + 1, 
				now.get(Calendar.DATE),
				now.get(Calendar.HOUR_OF_DAY)); 
	}
	
	public static String getCurrentDateString() {
		return getDateString(0);
	}
	
	public static int getCurrentMonth() {
		Calendar today = Calendar.getInstance();
		return today.get(Calendar.MONTH);
	}
	
	public static Date getCurrentMonthLastDay(Context ctx) {
		Date startDate = getBillingDate(ctx);
		// use the billing start date instead of the current date
		GregorianCalendar gcal = new GregorianCalendar();
		gcal.setTime(startDate);
		// roll changes the month without carrying into the year, so a December start becomes
		// January of the same year, which the check below corrects by rolling the year forward.
		gcal.roll(Calendar.MONTH,  true);
		if (gcal.get(GregorianCalendar.MONTH) == GregorianCalendar.JANUARY) {
			// roll pushed us into the next year
			gcal.roll(Calendar.YEAR, true);
		}
		return gcal.getTime();
	}
	
	public static String getCurrentTimeString() {
		Calendar now = Calendar.getInstance();		
		return String.format("%02d:%02d:%02d", 
				now.get(Calendar.HOUR_OF_DAY), 
				now.get(Calendar.MINUTE),
				now.get(Calendar.SECOND));
	}
	
	public static String getDateString(int daysBack) {
		// returns formatted date string 'daysBack' ago, returns today if 
		// daysBack is zero
		Calendar now = Calendar.getInstance();
		String result;
		if (mDebug) {
			// Debug mode subtracts minutes and adds hour and minute to the string.
			now.add(Calendar.MINUTE, -daysBack);
			result = String.format("%d-%02d-%02d %02d:%02d", 
					now.get(Calendar.YEAR), 
					now.get(Calendar.MONTH) + 1, 
					now.get(Calendar.DATE), 
					now.get(Calendar.HOUR_OF_DAY), 
					now.get(Calendar.MINUTE));
		} else {
			// One day back subtracts 24 hours, so an argument of 1 gives yesterday's date.
			now.add(Calendar.HOUR, -(daysBack * 24));
			result = String.format("%d-%02d-%02d", 
					now.get(Calendar.YEAR), 
					now.get(Calendar.MONTH) + 1, 
					now.get(Calendar.DATE));
		}
		return result;
	}
	public static int getDaysUntilEndOfBillingCycle(int startDate) {
		Calendar now = Calendar.getInstance();
		Calendar billing = (Calendar) now.clone();
		billing.set(Calendar.DAY_OF_MONTH,startDate);
		clearTimeFields(billing);
		int today = now.get(Calendar.DAY_OF_MONTH);
		// On or after the start day the cycle ends on that day next month; before it, the cycle
		// ends this month.
		if (today >= startDate) {
			billing.add(Calendar.MONTH, 1);
		}
		// Whole days from now to the target midnight; the division truncates, so at noon on the
		// 20th with start day 25 the 4.5 days become 4.
		long days = (billing.getTimeInMillis() - now.getTimeInMillis()) / (1000L * 60 * 60 * 24);
		return (int)days; 
	}
	
	public static String getFirstDayOfMonth() {		
		Calendar now = Calendar.getInstance();		
		// Going back day-of-month minus one days lands on the 1st, e.g. the 17th minus 16 days.
		return getDateString(now.get(Calendar.DAY_OF_MONTH)-1);
	}
	
	public static String getFormattedString(Calendar cal) {
			return String.format("%d-%02d-%02d", 
					cal.get(Calendar.YEAR), 
					cal.get(Calendar.MONTH) + 1, 
					cal.get(Calendar.DATE));
	}
	
	public static String getPreviousMonthFirstDay() {
		Calendar today = Calendar.getInstance();
		today.add(Calendar.MONTH, -1);
		return String.format("%d-%02d-%02d", 
												today.get(Calendar.YEAR), 
												today.get(Calendar.MONTH) + 1, 
												today.getMinimum(Calendar.DATE));
	}
	
	public static String getPreviousMonthLastDay() {
		Calendar today = Calendar.getInstance();
		today.add(Calendar.MONTH, -1);
		return String.format("%d-%02d-%02d", 
												today.get(Calendar.YEAR), 
												today.get(Calendar.MONTH) + 1, 
												today.getActualMaximum(Calendar.DATE));
	}
	
	public static String getStartBillingDateString(int startDate) {
		Calendar now = Calendar.getInstance();
		Calendar startBilling = (Calendar) now.clone();
		startBilling.set(Calendar.DAY_OF_MONTH,startDate);
		int today = now.get(Calendar.DAY_OF_MONTH);
		// Before the start day the cycle began last month, so start 25 on the 10th of June gives
		// the 25th of May.
		if (today < startDate) {
			startBilling.add(Calendar.MONTH, -1);
		}
		return String.format("%d-%02d-%02d", 
				startBilling.get(Calendar.YEAR), 
				startBilling.get(Calendar.MONTH) + 1, 
				startBilling.get(Calendar.DATE));
	}
}
