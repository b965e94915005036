/*
 * Refreshes the home-screen widget with a daily average, the sum for the current week so far, and
 * an up or down arrow comparing the two. The daily average is the total count divided by the days
 * since the first record's date, counted inclusively. The week sum adds the per-date counts from
 * the latest Sunday through today. Tapping the widget opens MainActivity. The activities call the
 * static updateWidget directly, and onUpdate calls it when the system asks.
 */
package com.seltavio.pushups;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * widget 界面
 */
public class WidgetProvider extends AppWidgetProvider {
	private static WidgetProvider INSTANCE = new WidgetProvider();

	public static WidgetProvider getInstance() {
		return INSTANCE;
	}

	/**
	 * Replaces the shared instance, so the next getInstance call returns a fresh one.
	 */
	public static void reset() {
		INSTANCE = new WidgetProvider();
	}
	
	public static void updateWidget(Context context, AppWidgetManager mgr) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
		remoteViews.setOnClickPendingIntent(R.id.widget_layout, pIntent);
		
		// The first record's date is where the daily average starts; without any record the widget
		// shows 0, 0 and a down arrow.
		WorkoutRecord record = RecordDatabase.getInstance().getFirstRecord(context);
		if (record != null) {
			int year,month,day;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    		year = record.getYear();
    		month = record.getMonth();
    		day = record.getDay();
    		// Month and day are not zero-padded; SimpleDateFormat still parses them, e.g.
    		// 2024-3-5.
    		String strStartTime = year+"-"+month+"-"+day;
    		Date dateStart = null,now = null;
    		String strNowTime = null;
    		now = new Date();
    		strNowTime = sdf.format(now);
    		Long days = 0L;
    		try {
    			dateStart = sdf.parse(strStartTime);
    			// Both dates are reparsed at midnight so the difference is whole days, give or take
    			// a daylight-saving hour, which the rounding absorbs. The +1 counts the first day
    			// itself: the same date gives 1, and Mar 1 to Mar 10 gives 10.
    			now = sdf.parse(strNowTime);
    			days = Math.round(Math.abs(now.getTime() - dateStart.getTime()) / (1000.0 * 60 * 60 *24)) + 1;
    		} catch (ParseException e) {
    			e.printStackTrace();
    		}
    		
    		int count = RecordDatabase.getInstance().getTotalCount(context);
    		Long daily = 0L;
    		// days is at least 1 after the +1 above, so 0 means parsing failed, and the guard
    		// avoids dividing by zero. The division is integral: 250 over 10 days gives 25, and 7
    		// over 2 gives 3.
    		if (days == 0) {
    			daily = 0L;
    		} else {
    			daily = count / days;
    		}
    		
    		remoteViews.setTextViewText(R.id.daily, daily+"");
    		
    		Calendar calendar = Calendar.getInstance();
			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so the arrays hold one slot
			// per day from the latest Sunday through today, e.g. 4 slots on a Wednesday.
			int[] days7 = new int[calendar.get(Calendar.DAY_OF_WEEK)];
			int[] months = new int[days7.length];
			int[] years = new int[days7.length];
			for(int i = 0 ;i<days7.length;i++){
				// Days before the 1st belong to the previous month, whose length the month checks
				// choose: 31 after the months listed first, 30 after the next four, and 28 or 29
				// for March. On Wednesday March 2 of a non-leap year the slots are Feb 27, Feb 28,
				// Mar 1 and Mar 2.
				if((now.getDate()-(calendar.get(Calendar.DAY_OF_WEEK)-1)+i)<1){
					if((now.getMonth()+1)==2||(now.getMonth()+1)==4||(now.getMonth()+1)==6||(now.getMonth()+1)==8||(now.getMonth()+1)==9||(now.getMonth()+1)==11||(now.getMonth()+1)==1){
						days7[i] = 31-(calendar.get(Calendar.DAY_OF_WEEK)-1-now.getDate())+i;
						if((now.getMonth()+1)==1){
							months[i] = 12;
							years[i] = now.getYear()+1900-1;
						} else {
							// getMonth is 0-based, so using it unchanged gives the previous month
							// in 1-based form; January instead wraps to December of the year
							// before.
							months[i] = now.getMonth();
							years[i] = now.getYear()+1900;
						}
					} else if((now.getMonth()+1)==5||(now.getMonth()+1)==7||(now.getMonth()+1)==10||(now.getMonth()+1)==12){
						days7[i] = 30-(calendar.get(Calendar.DAY_OF_WEEK)-1-now.getDate())+i;
						months[i] = now.getMonth();
						years[i] = now.getYear()+1900;
					} else if((now.getMonth()+1)==3){
						// getYear is the year minus 1900, and 1900 is divisible by 4, so this
						// tests the calendar year's remainder by 4.
						if(now.getYear()%4!=0)
							days7[i] = 28-(calendar.get(Calendar.DAY_OF_WEEK)-1-now.getDate())+i;
						else
							days7[i] = 29-(calendar.get(Calendar.DAY_OF_WEEK)-1-now.getDate())+i;
						months[i] = now.getMonth();
						years[i] = now.getYear()+1900;
					}
				} else {
					days7[i] = now.getDate()-(calendar.get(Calendar.DAY_OF_WEEK)-1)+i;
					months[i]=now.getMonth()+1;
					years[i] = now.getYear()+1900;
				}
			}

			int total7 = 0;
			for (int i = 0; i < days7.length; i++) {
				total7 += RecordDatabase.getInstance().getCountForDate(context, years[i], months[i], days7[i]);
			}	
			
			remoteViews.setTextViewText(R.id.weekly, total7+"");
			// After more than 7 days, the week's per-day average is compared with the overall
			// daily average. E.g. 100 by Thursday (5 days) gives 20, which is below a daily 25 and
			// shows the down arrow.
			if (days > 7) {
				int avg = total7 / calendar.get(Calendar.DAY_OF_WEEK);
				if (avg < daily) {
					remoteViews.setImageViewResource(R.id.arrow, R.drawable.arrow_down); 
				} else {
					remoteViews.setImageViewResource(R.id.arrow, R.drawable.arrow_up);
				}
			} else {
				boolean isThisWeek = false;
				Calendar startDate = Calendar.getInstance();
				startDate.set(year, month-1, day);
				if (startDate.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && 
						startDate.get(Calendar.WEEK_OF_YEAR) == calendar.get(Calendar.WEEK_OF_YEAR)) {
					isThisWeek = true;
				}
				
				if (isThisWeek) {
					long avg = 0;
					if (days == 0) {
						avg = total7;
					} else {
						// When tracking began this week, the week sum is divided by the days since
						// the start instead of by the weekday count.
						avg = total7 / days;
					} 
					if (avg < daily) {
						remoteViews.setImageViewResource(R.id.arrow, R.drawable.arrow_down); 
					} else {
						remoteViews.setImageViewResource(R.id.arrow, R.drawable.arrow_up);
					}
				} else {
					int avg = total7 / calendar.get(Calendar.DAY_OF_WEEK);
					if (avg < daily) {
						remoteViews.setImageViewResource(R.id.arrow, R.drawable.arrow_down); 
					} else {
						remoteViews.setImageViewResource(R.id.arrow, R.drawable.arrow_up);
					}
				}
			}
			
    		// Updating by component name pushes the views to every placed instance of this widget.
    		mgr.updateAppWidget(new ComponentName(context, WidgetProvider.class), remoteViews);
		} else {
			remoteViews.setTextViewText(R.id.daily, "0");
    		remoteViews.setTextViewText(R.id.weekly, "0");
    		remoteViews.setImageViewResource(R.id.arrow, R.drawable.arrow_down); 
    		mgr.updateAppWidget(new ComponentName(context, WidgetProvider.class), remoteViews);
		}
		
	}

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
       // appWidgetIds is not used; updateWidget reaches every instance on its own.
       super.onUpdate(context, appWidgetManager, appWidgetIds);
       updateWidget(context, appWidgetManager);
    }

}
