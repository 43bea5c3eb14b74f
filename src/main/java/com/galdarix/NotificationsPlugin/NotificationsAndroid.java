/*
 * Schedules and cancels local notifications through AlarmManager broadcasts to TimeAlarm. Each
 * alarm's parameters are packed into the query of a URI. That URI is the Intent data, and its
 * Base64 form is also stored as a token in a "|"-separated list in SharedPreferences.
 * getAlarmEvents decodes that list, so ClearAllNotifications can cancel the same PendingIntents
 * and BootBroadcast can re-register them, and clearAlarmEvents empties it.
 */
package com.galdarix.NotificationsPlugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class NotificationsAndroid {

	/**
	 * Request code for the next PendingIntent, incremented per scheduled alarm so that different
	 * alarms do not replace one another. It is held only in static memory and starts at 1 whenever
	 * the class is loaded.
	 */
	private static int HIGHEST_INTENT_ID = 1;
	private static String PREFS_NAME = "NotificationAlarms";

	public void ScheduleLocalNotification(int timeIn, String title, String text, int id) {
		try {
			Activity mActivity = getActivity();
			if (mActivity != null) {
				Context c = mActivity.getApplicationContext();
				AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
				// timeIn is in seconds, and multiplying by 1000L keeps the arithmetic in long,
				// e.g. timeIn 90 gives now plus 90000 ms.
				long fireAt = System.currentTimeMillis()
						+ (timeIn * 1000L);

				int intentId = HIGHEST_INTENT_ID++;
				// All alarm data rides in query parameters: TimeAlarm reads title, text and id,
				// and BootBroadcast reads fireAt and intentId.
				Uri.Builder uriBuilder = Uri.parse("http://alarms.example")
						.buildUpon();
				uriBuilder.appendQueryParameter("title", title);
				uriBuilder.appendQueryParameter("text", text);
				uriBuilder.appendQueryParameter("id", Integer.toString(id));
				uriBuilder.appendQueryParameter("intentId", Integer.toString(intentId));
				uriBuilder.appendQueryParameter("fireAt", Long.toString(fireAt));
				Uri uri = uriBuilder.build();
				Intent intent = new Intent("android.intent.action.VIEW", uri,
						mActivity, TimeAlarm.class);
				PendingIntent pi = PendingIntent.getBroadcast(mActivity.getApplicationContext(),
						intentId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				Log.w("Unity", "firing system manager to wake up in "
						+ timeIn + " (" + fireAt + ")" +"; id=" + id + ";  now = " + System.currentTimeMillis());
				am.set(AlarmManager.RTC_WAKEUP, fireAt, pi);
				// The URI is recorded only after am.set returns, because any exception earlier
				// jumps past this line.
				addAlarmEvent(mActivity, uri.toString());
			}
		} catch( Exception e ) {
		}
	}
	
	public void ClearAllNotifications() {
		Activity mActivity = getActivity();
		if (mActivity != null) {
			NotificationManager mNotificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
			Log.w("Unity", "clearing all notifications");
			mNotificationManager.cancelAll();
			Context c = mActivity.getApplicationContext();
			AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
	    	// Each stored alarm's Intent is rebuilt with the same action, data, class and request
	    	// code, so the resulting PendingIntent equals the registered one and am.cancel can
	    	// match it.
	    	List<Uri> alarms = getAlarmEvents(mActivity);
	    	
	    	for( Uri a : alarms ) {
	    		try {
		    		Intent i = new Intent("android.intent.action.VIEW", a, mActivity, TimeAlarm.class);
		    		PendingIntent pi = PendingIntent.getBroadcast(mActivity.getApplicationContext(), Integer.parseInt(a.getQueryParameter("intentId")), i, PendingIntent.FLAG_UPDATE_CURRENT);
		    		Log.w("Unity", "canceling event" + a.toString());
		    		am.cancel(pi);
	    		} catch(Exception e ) {
	    			Log.w("Unity", "error clearing alarm event");
	    		}
	    	}
			
	    	// Storage is emptied after the loop even if some entries failed to cancel, so those
	    	// entries are forgotten too.
	    	clearAlarmEvents(mActivity);
		}
	}

	/**
	 * Reads the static currentActivity field of com.unity3d.player.UnityPlayer by reflection. It
	 * returns null if the class or field is absent, and the public methods then do nothing.
	 */
	private Activity getActivity() {
		Activity mActivity = null;
		try {
			final Class<?> unity = Class
					.forName("com.unity3d.player.UnityPlayer");
			final Field mCurrentActivity = unity.getField("currentActivity");
			mActivity = (Activity) mCurrentActivity.get(unity);
		} catch (Exception e) {
			Log.w("Unity", "error getting activity!");
		}
		return mActivity;
	}

	private int getDrawableIdByName(Context context, String r) {
		try {
			return context.getResources().getIdentifier(r, "drawable",
					context.getPackageName());
		} catch (Exception e) {
			Log.e("Unity", "Failure to get drawable id.");
		}
		return 0;
	}
	
	/**
	 * Prepends the URL-safe Base64 form of the event to the stored list, so the newest entries
	 * come first. It returns that token, or null if encoding fails. The Base64 output never
	 * contains "|", so the separator stays unambiguous.
	 */
	public static String addAlarmEvent(Context context, String event) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    
	    String uniqueID = null;
	    try {
	    	uniqueID = Base64.encodeToString(event.getBytes("UTF8"), Base64.URL_SAFE);
	    	String alarmList = settings.getString("alarmList", "");
	    	alarmList = uniqueID + "|" + alarmList;
	    	editor.putString("alarmList", alarmList);
	    	editor.commit();
	    } catch( Exception e ) {
	    	Log.e("Unity", "Error serializing alarm event", e);
	    }
	    return uniqueID;
	}
	
	public static void clearAlarmEvents(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("alarmList", "");
	    editor.commit();
	}
	
	public static List<Uri> getAlarmEvents(Context context) {
		List<Uri> res = new ArrayList<Uri>();
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String list = settings.getString("alarmList", "");
		// An empty list or a trailing "|" yields empty tokens, which the length check below skips.
		// Tokens of a single character are also dropped.
		String[] tokens = list.split("\\|");
		for( String token : tokens ) {
			if( token.length() > 1 ) {
				Uri uri = getUriFromString(token);
				if( uri != null ) {
					res.add(uri);
				}
			}
		}
		return res;
	}
	
	/**
	 * Reverses the encoding done in addAlarmEvent. It returns null on any decode or parse failure,
	 * so getAlarmEvents can skip that entry.
	 */
	public static Uri getUriFromString(String uniqueID) {
		Uri uri = null;
		try {
			byte[] decoded = Base64.decode(uniqueID, Base64.URL_SAFE);
			String dv = new String(decoded,"UTF8");
			uri = Uri.parse(dv);
		} catch( Exception e ) {
			Log.w("Unity", "Error deserializing alarm event");
		}
		return uri;
	}
}
