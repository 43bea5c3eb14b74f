/*
 * Re-arms stored alarms when this receiver gets a broadcast. It reads the persisted alarm URIs
 * through NotificationsAndroid.getAlarmEvents. For each URI whose fireAt query value is still in
 * the future, it registers a wake-up alarm that delivers that URI to TimeAlarm. Past alarms are
 * skipped and stay in storage.
 */
package com.galdarix.NotificationsPlugin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.List;

public class BootBroadcast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			
			Log.w("Unity", "getting alarm manager");
			// set alarm
			AlarmManager am = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			
			List<Uri> alarms = NotificationsAndroid.getAlarmEvents(context);
	    	
	    	// Each URI is handled in its own try, so a missing or non-numeric fireAt or intentId
	    	// only skips that entry and not the rest of the list.
	    	for( Uri a : alarms ) {
	    		try {
		    		long fireAt = Long.parseLong(a.getQueryParameter("fireAt")); 
		    		Log.w("Unity", "event firing at " + fireAt);
		    		
		    		if( fireAt > System.currentTimeMillis() ) {
		    			Intent i = new Intent("android.intent.action.VIEW", a, context, TimeAlarm.class);
			    		// The request code is the stored intentId and the Intent is built exactly
			    		// as at scheduling time, so FLAG_UPDATE_CURRENT reuses the matching
			    		// PendingIntent instead of adding a second one.
			    		PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), Integer.parseInt(a.getQueryParameter("intentId")), i, PendingIntent.FLAG_UPDATE_CURRENT);
			    		Log.w("Unity", "firing system manager to wake up in " + (fireAt - System.currentTimeMillis()) + " (" + fireAt + ")" +"; " + a.getQueryParameter("text"));
			    		am.set(AlarmManager.RTC_WAKEUP, fireAt, pi);
		    		}
	    		} catch( Exception e ) {
	    			Log.w("Unity", "error adding alarm event");
	    		}
	    	}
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
