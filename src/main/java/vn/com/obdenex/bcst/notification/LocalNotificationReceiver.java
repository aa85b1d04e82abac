package vn.com.obdenex.bcst.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

import vn.com.obdenex.bcst.BanCaSieuThi_2dx;
import vn.com.obdenex.bcst.R;

/**
 * Posts the game's local notifications from alarms scheduled here. Intents from setAlarm carry the
 * message and post when they fire; those from setSpecificIntervalDayAlarm carry all the EVENT_*
 * extras read in onReceive.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
	
	private final static String TAG = LocalNotificationReceiver.class.getSimpleName();

	private static final int NOTIFICATION_ID = 24680;
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		if (null != intent)
		{
			// An intent with no extras gives a null bundle. The resulting exception is caught
			// below, so no notification is posted.
			try {
				// Get event notification		
				Bundle bundle = intent.getExtras();		
				final int event_noti_index = bundle.getInt("EVENT_NOTI_INDEX");
				int event_hour_to_push = bundle.getInt("EVENT_HOUR_TO_PUSH");
				int event_min_to_push = bundle.getInt("EVENT_MIN_TO_PUSH");
				int event_num_day_repeat = bundle.getInt("EVENT_NUM_DAY_REPEAT");
				long event_cur_time = bundle.getLong("EVENT_CUR_TIME");
				boolean is_notify_in_cur_day = bundle.getBoolean("EVENT_IS_NOTIFY_IN_CUR_DAY");
				String notify_msg = bundle.getString("EVENT_MESSAGE");

				// Calculate the range time
				Calendar c1 = Calendar.getInstance();
				c1.set(Calendar.MINUTE, event_min_to_push);
				c1.set(Calendar.SECOND, 10);
				// Whole days between now (minute replaced, second set to 10) and the stored
				// trigger time. Integer division truncates, e.g. 2 days 5 hours gives 2.
				long diff = c1.getTimeInMillis() - event_cur_time;
				long day = diff / AlarmManager.INTERVAL_DAY;
				
				// Posts when the day count equals the repeat count, or when the alarm was set for
				// later the same day.
				if (day == event_num_day_repeat || is_notify_in_cur_day)
				{
					Intent activityIntent = new Intent(context, BanCaSieuThi_2dx.class);

					// Notification title
					String appName = context.getResources().getString(R.string.app_name);

					// Push notification
					pushNotification(context, activityIntent, appName, notify_msg, R.drawable.icon, NOTIFICATION_ID);
				}

			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private static void pushNotification(final Context context, final Intent intent, final String title, final String message, final int icon, final int notificationID)
	{
			// Request code 0 with FLAG_UPDATE_CURRENT, so every posted notification shares one tap
			// intent.
			PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			Notification nof = new Notification(icon, message, System.currentTimeMillis());
			nof.setLatestEventInfo(context, title, message, pIntent);
			nof.flags |= Notification.FLAG_AUTO_CANCEL;
			nof.flags |= Notification.FLAG_SHOW_LIGHTS;
			nof.defaults |= Notification.DEFAULT_SOUND;
			nof.defaults |= Notification.DEFAULT_VIBRATE;
			nof.ledARGB = Color.RED;
			nof.ledOnMS = 100;
			nof.ledOffMS = 100;

			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Each post replaces the one before, and cancelAlarm removes it.
			notificationManager.notify(notificationID, nof);
	}
	
	/**
	 * Cancels the request-code-0 alarm first, then schedules one new alarm.
	 */
	public static void startAlarm(final Context context, final long interval, final String msg)
	{
		// Cancel old alarm first
		cancelAlarm(context);

		// Set-up new alarm
		setAlarm(context, interval, msg);
	}
	
	/**
	 * cancelAlarm removes only the request-code-0 alarm, so alarms for other indices stay
	 * scheduled.
	 */
	public static void startSpecificIntervalDay(final Context context, final int index_noti, final float hour_to_push, final int num_day_repeat, final String msg)
	{
		// Cancel old alarm first
		cancelAlarm(context);

		// Set-up new alarm
		setSpecificIntervalDayAlarm(context, index_noti, hour_to_push, num_day_repeat, msg);
	}
	
	private static void setAlarm(final Context context, final long interval, final String msg)
	{
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, LocalNotificationReceiver.class);
		intent.putExtra("EVENT_IS_NOTIFY_IN_CUR_DAY", true);
		intent.putExtra("EVENT_MESSAGE", msg);
		// Request code 0 must match cancelAlarm for that call to find this alarm.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Log.d("setAlarmResetGold", "Interval: " + interval);
		// interval is in seconds, e.g. 3600 fires one hour from now.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (interval * 1000), pi);
		Log.d("setAlarmResetGold", "setAlarm");
	}
	
	private static void setSpecificIntervalDayAlarm(final Context context, final int index_noti, final float hour_to_push, final int num_day_repeat, final String msg)
	{
		Calendar cur_calendar = Calendar.getInstance();
		// hour_to_push holds the hour before the point and the minute after it
		DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
		df.setMaximumFractionDigits(2);

		// The US locale forces '.' as the separator. Digits after the point are read directly as
		// minutes: 20.30f gives "20.30", hour 20, minute 30, and 20.5f gives minute 50.
		String res_df = df.format(hour_to_push);
		String[] res_df_split_list = res_df.split(Pattern.quote("."));
		int hour_to_push_int = Integer.valueOf(res_df_split_list[0]);
		int minute_to_push_int = Integer.valueOf(res_df_split_list[1]);

		Calendar next_calendar = Calendar.getInstance();
		next_calendar.set(Calendar.HOUR_OF_DAY, hour_to_push_int);
		next_calendar.set(Calendar.MINUTE, minute_to_push_int);
		next_calendar.set(Calendar.SECOND, 0);

		// Create an Intent and set the class that will execute when the alarm
		// triggers. The onReceive() method of this class will execute when
		// the broadcast from the alarm is received.
		Intent intent = new Intent(context, LocalNotificationReceiver.class);

		// A positive value means today's push time has not passed yet.
		long elapse_time = next_calendar.getTimeInMillis() - cur_calendar.getTimeInMillis();
		// Include the event need to be fired into this intent
		boolean is_notify_in_cur_day = false;
		if(elapse_time > 0){
			is_notify_in_cur_day = true;
		}
		intent.putExtra("EVENT_IS_NOTIFY_IN_CUR_DAY", is_notify_in_cur_day);
		intent.putExtra("EVENT_NOTI_INDEX", index_noti);
		intent.putExtra("EVENT_HOUR_TO_PUSH", hour_to_push_int);
		intent.putExtra("EVENT_MIN_TO_PUSH", minute_to_push_int);
		intent.putExtra("EVENT_NUM_DAY_REPEAT", num_day_repeat);
		// Stores the scheduled trigger time, not the current time. onReceive measures days from
		// it.
		intent.putExtra("EVENT_CUR_TIME", next_calendar.getTimeInMillis());
		intent.putExtra("EVENT_MESSAGE", msg);
		

		// Odd request codes give each index its own PendingIntent and never clash with code 0,
		// e.g. index 3 gives 7. Today's one-shot takes the even code after it, e.g. 8.
		int index_intent = index_noti * 2 + 1;
		// Get the pending intent instance broadcast if needed i.e to invoke the
		// broadcast later on
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, index_intent, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Get the AlarmManager service
		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, next_calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
		if(is_notify_in_cur_day){
			alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + elapse_time, PendingIntent.getBroadcast(context, index_intent + 1, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
	}

	public static void cancelAlarm(final Context context) {
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(NOTIFICATION_ID);
				 
		// Cancel alarms
		Intent intent = new Intent(context, LocalNotificationReceiver.class);
		// Same target class and request code 0 as setAlarm, so this matches that alarm's
		// PendingIntent.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
														PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}
	
	/**
	 * Covers request codes 1 to 25. Odd codes among them match the daily alarms of indices 0 to 12
	 * from setSpecificIntervalDayAlarm, even ones the one-shots of indices 0 to 11.
	 */
	public static void cancelAllAlarm(final Context context){
		for (int i = 0; i < 25; i++) {
			 // Cancel alarms
			Intent intent = new Intent(context, LocalNotificationReceiver.class);
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, i + 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	        alarmManager.cancel(pendingIntent);
		}
	}
}
