/*
 * Checks, under Robolectric, that NotificationsAndroid turns each scheduled notification into an
 * RTC_WAKEUP alarm plus a stored event URI. It also checks that a fired alarm posts the
 * notification, that a boot broadcast sets alarms again for stored events still in the future, and
 * that clearing removes alarms, notifications and stored events together. setUp publishes the
 * launcher activity as UnityPlayer.currentActivity before every test, because the last test shows
 * that scheduling does nothing without it.
 */
package com.galdarix.NotificationsPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.prime31.UnityPlayerProxyActivity;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Each test runs in a freshly set up simulated application, so it starts with no alarms or
 * notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsAndroidTest {

	private Activity activity;
	private AlarmManager alarmManager;
	/**
	 * This shadow lists and fires the alarms, but cancelling still goes through the real
	 * alarmManager.
	 */
	private ShadowAlarmManager alarms;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		// setup() drives the activity through create, start and resume, so it can serve as the
		// Context for system services and broadcasts.
		activity = Robolectric.buildActivity(UnityPlayerProxyActivity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		alarms = shadowOf(alarmManager);
		notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Fails the test if any alarm is not RTC_WAKEUP, which means wall-clock time that wakes the
	 * device; sorting makes the result independent of the order alarms were set.
	 */
	private List<Long> triggers() {
		List<Long> res = new ArrayList<Long>();
		for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
			assertEquals(AlarmManager.RTC_WAKEUP, a.getType());
			res.add(a.getTriggerAtMs());
		}
		res.sort(null);
		return res;
	}

	/**
	 * Reads each stored event's fireAt query parameter, sorted like triggers() so the two lists
	 * compare directly; an event without fireAt would throw NumberFormatException here.
	 */
	private List<Long> storedFireTimes() {
		List<Long> res = new ArrayList<Long>();
		for (android.net.Uri u : NotificationsAndroid.getAlarmEvents(activity)) {
			res.add(Long.parseLong(u.getQueryParameter("fireAt")));
		}
		res.sort(null);
		return res;
	}

	@Test
	public void scheduleSetsAnAlarmTimeInAheadAndStoresTheEvent() {
		// before and after bracket both calls, so clock movement is allowed for: timeIn 60 must
		// land between before+60000 and after+60000, which means seconds are turned into
		// milliseconds.
		long before = System.currentTimeMillis();
		new NotificationsAndroid().ScheduleLocalNotification(60, "A", "a", 1);
		new NotificationsAndroid().ScheduleLocalNotification(120, "B", "b", 2);
		long after = System.currentTimeMillis();
		List<Long> set = triggers();
		assertEquals(2, set.size());
		assertTrue(set.get(0) >= before + 60000 && set.get(0) <= after + 60000);
		assertTrue(set.get(1) >= before + 120000 && set.get(1) <= after + 120000);
		// Every alarm time equals a stored fireAt, so the store keeps the absolute time, not the
		// delay.
		assertEquals(set, storedFireTimes());
	}

	@Test
	public void firedAlarmPostsTheNotificationWithTheAppIcon() {
		new NotificationsAndroid().ScheduleLocalNotification(60, "Title", "Text", 7);
		// fireAlarm delivers the alarm's PendingIntent, and idling the main looper runs the
		// receiver that posts the notification.
		alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
		shadowOf(Looper.getMainLooper()).idle();
		// The last argument of ScheduleLocalNotification, 7, is the id the notification is posted
		// under.
		Notification n = shadowOf(notifications).getNotification(7);
		assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Text", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// getIdentifier gives 0 when there is no drawable named app_icon, so the next assertion
		// keeps an icon of 0 from passing.
		int icon = activity.getResources().getIdentifier("app_icon", "drawable", activity.getPackageName());
		assertNotEquals(0, icon);
		assertEquals(icon, n.icon);
	}

	@Test
	public void bootSetsAgainTheStoredEventsStillAhead() {
		new NotificationsAndroid().ScheduleLocalNotification(60, "A", "a", 1);
		new NotificationsAndroid().ScheduleLocalNotification(120, "B", "b", 2);
		List<Long> ahead = triggers();
		// This event fires one second in the past, so boot must not set it again.
		NotificationsAndroid.addAlarmEvent(activity, "http://alarms.example?title=Old&text=old&id=3&intentId=99&fireAt="
				+ (System.currentTimeMillis() - 1000));
		// This entry has no id or fireAt; boot must skip it without failing.
		NotificationsAndroid.addAlarmEvent(activity, "http://alarms.example?title=Bad");
		// The list is copied because cancelling removes entries from the shadow's list; cancelling
		// every alarm imitates their loss on a reboot.
		for (ScheduledAlarm a : new ArrayList<ScheduledAlarm>(alarms.getScheduledAlarms())) {
			alarmManager.cancel(a.operation);
		}
		assertEquals(0, alarms.getScheduledAlarms().size());
		activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// Only the two future events come back, with their original times.
		assertEquals(ahead, triggers());
	}

	@Test
	public void clearCancelsAlarmsAndNotificationsAndEmptiesTheStore() {
		new NotificationsAndroid().ScheduleLocalNotification(60, "A", "a", 1);
		new NotificationsAndroid().ScheduleLocalNotification(120, "B", "b", 2);
		// Firing only the first alarm leaves one notification posted and one alarm still set, so
		// clear has both to remove.
		alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(notifications).size());
		new NotificationsAndroid().ClearAllNotifications();
		assertEquals(0, alarms.getScheduledAlarms().size());
		assertEquals(0, shadowOf(notifications).size());
		assertEquals(0, NotificationsAndroid.getAlarmEvents(activity).size());
	}

	@Test
	public void scheduleWithNoUnityActivityDoesNothing() {
		// The store is still read through the test's own activity to show nothing was written.
		UnityPlayer.currentActivity = null;
		new NotificationsAndroid().ScheduleLocalNotification(60, "A", "a", 1);
		assertEquals(0, alarms.getScheduledAlarms().size());
		assertEquals(0, NotificationsAndroid.getAlarmEvents(activity).size());
	}
}
