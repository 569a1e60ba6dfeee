/*
 * Checks a server for a daily image and announces it with a notification. Each start command
 * schedules a Runnable on the main-thread Handler that launches a check_day_image task and reposts
 * itself every 10 seconds until onDestroy removes it. A task fetches only when runDownload is
 * clear, the hour passes the time filter and the date stored in the "updateImages" preferences
 * differs from today. A fetch stores today's date, requests the image details, downloads the image
 * and posts a notification that opens GIFViewActivity.
 */
package com.dalvoza.client.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import com.dalvoza.client.R;
import com.dalvoza.client.camera.sendRequest;
import com.dalvoza.client.galery.GIFViewActivity;

import java.util.Calendar;
import java.util.Date;

public class DayImage extends Service{
	private static final String TAG = "MyService";
	/**
	 * Static, so every task shares it; set when a fetch starts and cleared in each task's
	 * onPostExecute.
	 */
	private static boolean runDownload = false;
	private Handler handler = new Handler();
	@Override
	public IBinder onBind(Intent arg0) {
	return null;}
	@Override
	public void onDestroy(){
	handler.removeCallbacks(runnable);
	Toast.makeText(this, "My Service Stopped", Toast.LENGTH_LONG).show();
	Log.d(TAG, "onDestroy");}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
	super.onStartCommand(intent, flags, startId);
	startTimer();
	// Each start posts the runnable once more, and each post then keeps reposting every 10
	// seconds; onDestroy's removeCallbacks drops all of them. If the system kills the service it
	// may be recreated, without a guaranteed new onStartCommand.
	return START_STICKY_COMPATIBILITY;}
	private void startTimer() {
	handler.postDelayed(runnable, 10000);}
	private Runnable runnable = new Runnable() {
	public void run() {
	new check_day_image().execute();
	handler.postDelayed(this, 10000);}};
	public class check_day_image extends AsyncTask<Void, Void, Boolean> {
	sendRequest tools = new sendRequest();
	String ret = "";
	@Override
	protected Boolean doInBackground(final Void... args){
	boolean flag = false;
	String[][] params = new String[1][2];
	// Today as yyyy-MM-dd, the form compared with the stored date and sent to the server.
	String data = DateFormat.format("yyyy-MM-dd", new Date()).toString();
	String time = getCurrentTime();
	if(!runDownload){
	// checks only outside the PM hours 12, 1 and 10, 11
	if (!time.contains(" PM")||(Integer.parseInt(time.substring(0, 2)) > 1 && Integer.parseInt(time.substring(0, 2)) < 10)){
	String s = get_last_update_time();
	// The default "0000-00-01" never equals a real date, so a first run fetches.
	if (s.trim().compareToIgnoreCase(data.trim()) != 0){
	runDownload = true;
	// The date is stored before the request, so a day without an image is asked once; a failed
	// request or download puts the previous date back, so a later run tries again.
	write_to_pref(data);
	params[0][0] = "data";
	params[0][1] = data;
	try{
	// One parameter, matching the count 1; on an exception ret stays empty, so the test below
	// skips the rest.
	ret = tools.sendGetRequest(getResources().getString(R.string.server_address)+"/android/getdayimage.php", params, 1);}
	catch (Exception e){
	e.printStackTrace();
	write_to_pref(s);}
	// The expected reply is url:::full:::short. A reply containing "::::::", or without the
	// three parts, is skipped.
	if (!ret.isEmpty()&&!ret.contains("::::::")&&ret.split(":::").length > 2){
	String url = ret.split(":::")[0];
	try{
	tools.downloadImage(url);}
	catch (Exception e){
	e.printStackTrace();
	write_to_pref(s);
	return flag;}
	String full_descr = ret.split(":::")[1];
	String short_descr = ret.split(":::")[2];
	// The notification looks for the image under <storage>/dalvoza/gif/, named by the URL's last
	// segment: .../img/cat.gif gives cat.gif.
	sendNotif(url.substring(url.lastIndexOf("/")+1).trim(), full_descr, short_descr);
	if (!ret.isEmpty()) flag = true;}}}}
	return flag;}
	@Override
	protected void onPostExecute(final Boolean result){
	runDownload = false;}}
	/**
	 * The fixed ID 111333 makes each new notice replace the previous one; FLAG_UPDATE_CURRENT puts
	 * the new extras into the pending intent with request code 1.
	 */
	void sendNotif(String path, String full_descr, String short_descr){
	int ICON = R.mipmap.ic_launcher;
	NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	Notification notification = new Notification(ICON, getString(R.string.service_do_you_know), System.currentTimeMillis());
	Intent notificationIntent = new Intent(this, GIFViewActivity.class);
	notificationIntent.putExtra("image_preview", Environment.getExternalStorageDirectory().toString()+ "/dalvoza/gif/"+ path);
	notificationIntent.putExtra("class", "service");
	notificationIntent.putExtra("shared_text", full_descr);
	notificationIntent.putExtra("short_text", short_descr);
	PendingIntent contentIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	notification.setLatestEventInfo(this, getString(R.string.service_do_you_know), short_descr, contentIntent);
	notification.defaults|=Notification.DEFAULT_VIBRATE| Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;
	notification.flags |= Notification.FLAG_AUTO_CANCEL;
	final int NOTIFICATION_ID = 111333;
	nm.notify(NOTIFICATION_ID, notification);}
	private String getCurrentTime(){
	final String patternH = "hh:mm aaa";
	// 12-hour time with a two-digit hour and an AM/PM marker, read by the hour filter.
	return (String) DateFormat.format(patternH, Calendar.getInstance().getTime());}
	private void write_to_pref(final String data){
	SharedPreferences prefs = getSharedPreferences("updateImages", MODE_PRIVATE);
	// apply writes to disk asynchronously, but the next read already sees the new value.
	prefs.edit().putString("update_time", data).apply();}
	private String get_last_update_time(){
	SharedPreferences sharedPref = getSharedPreferences("updateImages",MODE_PRIVATE); 
    String defaultValue = "0000-00-01"; 
    return sharedPref.getString("update_time", defaultValue); }}
