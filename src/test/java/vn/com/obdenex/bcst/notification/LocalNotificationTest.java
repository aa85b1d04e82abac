/*
 * Tests LocalNotificationReceiver's scheduling and posting. The static start and cancel methods
 * are checked through the AlarmManager's scheduled alarms. onReceive is called directly with an
 * alarm's saved intent to check what the NotificationManager then holds. One test changes the
 * default time zone, which is restored after each test.
 */
package vn.com.obdenex.bcst.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import vn.com.obdenex.bcst.BanCaSieuThi_2dx;
import vn.com.obdenex.bcst.GameTest;
import vn.com.obdenex.bcst.R;

public class LocalNotificationTest extends GameTest {
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	private List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The alarm's intent as it reaches the receiver at 20:30, the given days after it was set. */
	private void fire(Intent intent, int daysLater) {
		// EVENT_CUR_TIME, the time the alarm was set, is moved back daysLater days, at the current
		// hour and minute 30; with the same-day flag false, the receiver decides by the day count.
		Calendar set = Calendar.getInstance();
		set.set(Calendar.MINUTE, 30);
		set.set(Calendar.SECOND, 0);
		set.add(Calendar.DAY_OF_MONTH, -daysLater);
		intent.putExtra("EVENT_CUR_TIME", set.getTimeInMillis());
		intent.putExtra("EVENT_IS_NOTIFY_IN_CUR_DAY", false);
		new LocalNotificationReceiver().onReceive(activity, intent);
	}

	@Test
	public void specificIntervalDayAlarmPostsOnItsDay() {
		// Local time is made about 10 o'clock, so that 20:30 is still ahead today.
		long utcHour = System.currentTimeMillis() / 3600000L % 24;
		// For example, a UTC hour of 3 gives GMT+07:00 and a UTC hour of 22 gives GMT-12:00; both
		// make local time 10.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 10 - utcHour)));
		// 20.30f carries hour 20 and minute 30, and 2 is the repeat day count, as the extras below
		// show.
		LocalNotificationReceiver.startSpecificIntervalDay(activity, 3, 20.30f, 2, "Ca dang cho ban");
		Calendar at = Calendar.getInstance();
		at.set(Calendar.HOUR_OF_DAY, 20);
		at.set(Calendar.MINUTE, 30);
		at.set(Calendar.SECOND, 0);
		// The daily alarm stays beside today's one-shot.
		List<String> codes = new ArrayList<>();
		for (ScheduledAlarm alarm : alarms()) {
			assertEquals(at.getTimeInMillis(), alarm.triggerAtTime, 1000);
			codes.add(shadowOf(alarm.operation).getRequestCode() + " every " + alarm.interval);
		}
		Collections.sort(codes);
		// Index 3 gives request code 7 to the daily alarm and code 8 to today's one-shot, which
		// has interval 0.
		assertEquals(Arrays.asList("7 every " + AlarmManager.INTERVAL_DAY, "8 every 0"), codes);
		Intent intent = shadowOf(alarms().get(0).operation).getSavedIntent();
		assertEquals(3, intent.getIntExtra("EVENT_NOTI_INDEX", -1));
		assertEquals(20, intent.getIntExtra("EVENT_HOUR_TO_PUSH", -1));
		assertEquals(30, intent.getIntExtra("EVENT_MIN_TO_PUSH", -1));
		assertEquals(2, intent.getIntExtra("EVENT_NUM_DAY_REPEAT", -1));
		assertTrue(intent.getBooleanExtra("EVENT_IS_NOTIFY_IN_CUR_DAY", false));

		// One day after setting, short of the 2-day repeat, nothing is posted; two days after, one
		// notification is.
		fire(intent, 1);
		assertTrue(notifications().isEmpty());
		fire(intent, 2);
		assertEquals(1, notifications().size());
		Notification posted = notifications().get(0);
		assertEquals("BanCaSieuThi", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Ca dang cho ban", posted.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.icon, posted.icon);
		assertEquals(BanCaSieuThi_2dx.class.getName(),
				shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

		// Set for later the same day, it posts whatever the day count, in place of the last one.
		intent.putExtra("EVENT_IS_NOTIFY_IN_CUR_DAY", true);
		new LocalNotificationReceiver().onReceive(activity, intent);
		assertEquals(1, notifications().size());
		assertNotSame(posted, notifications().get(0));
	}

	@Test
	public void startAlarmReplacesTheAlarmAndPostsItsMessage() {
		LocalNotificationReceiver.startAlarm(activity, 7200, "Vang sap day");
		// now is taken between the calls, so the trigger time shows that the second call's 3600
		// seconds won and the first alarm was replaced.
		long now = System.currentTimeMillis();
		LocalNotificationReceiver.startAlarm(activity, 3600, "Vang da day");
		assertEquals(1, alarms().size());
		ScheduledAlarm alarm = alarms().get(0);
		assertEquals(now + 3600 * 1000L, alarm.triggerAtTime, 1000);
		assertEquals(0, shadowOf(alarm.operation).getRequestCode());

		// Firing the remaining alarm's intent posts the second call's message.
		new LocalNotificationReceiver().onReceive(activity, shadowOf(alarm.operation).getSavedIntent());
		assertEquals(1, notifications().size());
		assertEquals("Vang da day", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void cancelAllAlarmCancelsCodesOneTo25AndCancelAlarmCodeZero() {
		for (int index = 0; index <= 12; index++) {
			LocalNotificationReceiver.startSpecificIntervalDay(activity, index, 0.0f, 1, "msg");
		}
		LocalNotificationReceiver.startAlarm(activity, 60, "msg");
		LocalNotificationReceiver.cancelAllAlarm(activity);
		// Only startAlarm's code 0 survives cancelAllAlarm, so every code set by the 13 calls for
		// indexes 0 to 12 lies in the range it cancels; cancelAlarm then removes code 0.
		assertEquals(1, alarms().size());
		assertEquals(0, shadowOf(alarms().get(0).operation).getRequestCode());
		LocalNotificationReceiver.cancelAlarm(activity);
		assertTrue(alarms().isEmpty());
	}
}
