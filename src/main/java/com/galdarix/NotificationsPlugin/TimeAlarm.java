/*
 * Handles the alarm broadcast by posting a notification built from the title, text and id query
 * parameters of the Intent's data URI. The notification uses the app_icon drawable, default sound
 * and vibration, and auto-cancels when tapped. Tapping it opens UnityPlayerProxyActivity as a
 * launcher start. Any failure, such as a missing or non-numeric id, is only logged and nothing is
 * shown.
 */
package com.galdarix.NotificationsPlugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.prime31.UnityPlayerProxyActivity;

public class TimeAlarm extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		try {
			Uri uri = intent.getData();
			String title = uri.getQueryParameter("title");
			String text = uri.getQueryParameter("text");
			// id is the notification id passed to notify, so a later alarm with the same id
			// replaces a notification that is still showing.
			int id = Integer.parseInt(uri.getQueryParameter("id"));
			Log.w("Unity", "adding notif - \"" + title + "\", \"" + text + "\", " + id);
			
			// getIdentifier yields 0 when no app_icon drawable exists, and that 0 is passed on as
			// the icon.
			int iconResource = getDrawableIdByName(context, "app_icon");
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); 
			Notification notification = new Notification(iconResource, text, System.currentTimeMillis());

			Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
	        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	        notificationIntent.setClass(context, UnityPlayerProxyActivity.class);
	        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	        
	        // Every alarm uses request code 0 and the same launcher Intent, so all notifications
	        // share one tap action.
	        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		    notification.setLatestEventInfo(context, title, text, contentIntent);
		    notification.defaults |= Notification.DEFAULT_SOUND;
		    notification.defaults |= Notification.DEFAULT_VIBRATE;
		    notification.flags |=  Notification.FLAG_AUTO_CANCEL;
		    
		    Log.w("Unity", "sending notification");
			
		    // Send the notification.
		    mNotificationManager.notify(id, notification);


			Log.w("Unity", "notification sent!");
		} catch( Exception e ) {
			Log.w("Unity", "error sending notif!");
		}
	}
	
	private int getDrawableIdByName(Context context, String r) {
		try {
			return context.getResources().getIdentifier(r, "drawable",
					context.getPackageName());
		} catch (Exception e) {
			Log.e("Unity", "Failure to get drawable id.", e);
		}
		return 0;
	}
}
