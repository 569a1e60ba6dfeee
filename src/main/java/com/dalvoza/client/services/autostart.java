/*
 * Starts the DayImage service on any broadcast this receiver gets, without checking the intent's
 * action, and logs that it did.
 */
package com.dalvoza.client.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class autostart extends BroadcastReceiver {
	  @Override
	  public void onReceive(Context context, Intent intent) {
	    Intent ii = new Intent(context,DayImage.class);
	    context.startService(ii);
	    Log.i("Autostart", "started");  }}
