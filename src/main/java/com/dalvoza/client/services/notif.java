/*
 * Posts the status notification for turning a video into a gif, picked by the intent's "action"
 * extra. Text containing "start_prepare" posts a please-wait notice that opens nothing; text
 * containing "end_prepare" posts a congratulation that opens mainGalery. Both use ID 111, so the
 * finished notice replaces the waiting one. sendNotif runs from onStartCommand on the main thread
 * and again from onHandleIntent on the worker thread.
 */
package com.dalvoza.client.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.dalvoza.client.R;
import com.dalvoza.client.galery.mainGalery;

public class notif extends IntentService {
	NotificationManager nm;
	String action = "";
	int i = 0;
	public notif() {
		super("notif");
	}
	@Override
	public IBinder onBind(Intent arg0) {
		// The service must be started, not bound.
		throw new UnsupportedOperationException("Not yet implemented");
	}
	@Override
	protected synchronized void onHandleIntent(Intent intent) {
	    // The "action" extra must be set; the field carries it into sendNotif.
	    action = intent.getStringExtra("action");
	    sendNotif();
	}
	@Override
	public void onCreate() {
		super.onCreate();
		nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	}
	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		// super queues the intent for onHandleIntent, so each start posts twice. The shared ID
		// makes the second post replace the first. Both are synchronized, so each post reads the
		// action that its own start set.
		action = intent.getStringExtra("action");
	    sendNotif();
		return super.onStartCommand(intent, flags, startId);
	}
	void sendNotif(){
		// contains, not equals, so any action text holding the key matches.
		if (action.contains("end_prepare")){
		int ICON = R.mipmap.ic_launcher;
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(ICON,  getString(R.string.lets_see), System.currentTimeMillis());
		Intent notificationIntent = new Intent(this, mainGalery.class);
		// Request code 1 and no flags; tapping opens the gallery, and auto-cancel then clears the
		// notice.
		notification.setLatestEventInfo(this, getString(R.string.congratulations), getString(R.string.gif_video_prepared), PendingIntent.getActivity(this, 1, notificationIntent, 0));
		notification.defaults|=Notification.DEFAULT_VIBRATE| Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		final int NOTIFICATION_ID = 111;
		nm.notify(NOTIFICATION_ID, notification);}
		if (action.contains("start_prepare")){
			int ICON = R.mipmap.ic_launcher;
			NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification(ICON,  getString(R.string.please_wait) , System.currentTimeMillis());
			// No content intent, so the waiting notice opens nothing when tapped.
			notification.setLatestEventInfo(this, getString(R.string.wait), getString(R.string.video_processing), null);
			// Only vibration, no sound or lights, for the waiting notice.
			notification.defaults|=Notification.DEFAULT_VIBRATE;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			final int NOTIFICATION_ID = 111;
			nm.notify(NOTIFICATION_ID, notification);}}}
