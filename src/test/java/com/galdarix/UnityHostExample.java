/*
 * Drives both plug-ins once through one activity published as UnityPlayer.currentActivity,
 * printing each stage. The stages must run in this order because boot reads the events stored by
 * scheduling and clearing empties them: it schedules the notifications given in a property, fires
 * every alarm and lists what was posted, broadcasts a boot and lists the alarms set again, and
 * clears everything and reports the counts. Finally it renders the glyphs named by the font
 * properties.
 */
package com.galdarix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.galdarix.NotificationsPlugin.NotificationsAndroid;
import com.galdarix.UnicodeFont.UnicodeFontAndroid;
import com.prime31.UnityPlayerProxyActivity;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

// The start, not a test: plays Unity's part (and Android's, where Robolectric needs telling) and prints what comes back.
// mvn -q test -Dtest=UnityHostExample -Dnotifications="timeIn|title|text|id;..." -Dchars=65|1071 -DfontSize=24 -DfontOutline=0.1
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityHostExample {

	@Test
	public void run() {
		Activity game = Robolectric.buildActivity(UnityPlayerProxyActivity.class).setup().get();
		UnityPlayer.currentActivity = game;
		ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
		NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);

		// Entries are separated by ";" and each has four "|" fields. The default sets two
		// notifications, in 5 and 60 seconds, with ids 1 and 2; a missing field throws
		// ArrayIndexOutOfBoundsException, and a non-numeric time or id throws
		// NumberFormatException.
		for (String entry : System.getProperty("notifications", "5|Hello|First message|1;60|Later|Second message|2").split(";")) {
			String[] f = entry.split("\\|");
			new NotificationsAndroid().ScheduleLocalNotification(Integer.parseInt(f[0]), f[1], f[2], Integer.parseInt(f[3]));
		}
		printAlarms("set", alarms);

		// The list is copied because firing takes each alarm off the shadow's list.
		for (ScheduledAlarm a : new ArrayList<ScheduledAlarm>(alarms.getScheduledAlarms())) {
			alarms.fireAlarm(a);
		}
		// One idle runs every receiver the fired alarms delivered.
		shadowOf(Looper.getMainLooper()).idle();
		for (StatusBarNotification n : nm.getActiveNotifications()) {
			Notification p = n.getNotification();
			System.out.println("notification posted: id=" + n.getId() + " title=" + p.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " text=" + p.extras.getCharSequence(Notification.EXTRA_TEXT));
		}

		// fireAlarm has taken every alarm off, as a restart does
		game.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		printAlarms("set again after boot", alarms);

		// After this, all three printed counts are expected to be 0, as NotificationsAndroidTest
		// checks.
		new NotificationsAndroid().ClearAllNotifications();
		System.out.println("after clear: " + alarms.getScheduledAlarms().size() + " alarms, " + nm.getActiveNotifications().length
				+ " notifications, " + NotificationsAndroid.getAlarmEvents(game).size() + " stored events");

		String chars = System.getProperty("chars", "65|1071");
		int fontSize = Integer.parseInt(System.getProperty("fontSize", "24"));
		float fontOutline = Float.parseFloat(System.getProperty("fontOutline", "0.1"));
		System.out.println("GetChars(" + chars + ", " + fontSize + ", " + fontOutline + ") = "
				+ new UnicodeFontAndroid().GetChars(chars, fontSize, fontOutline));
	}

	/**
	 * Prints each trigger as epoch milliseconds and as whole seconds from now; long division
	 * truncates, so 4999 ms prints as 4 s.
	 */
	private static void printAlarms(String what, ShadowAlarmManager alarms) {
		long now = System.currentTimeMillis();
		for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
			System.out.println("alarm " + what + ": at " + a.getTriggerAtMs() + " (in " + (a.getTriggerAtMs() - now) / 1000 + " s)");
		}
	}
}
