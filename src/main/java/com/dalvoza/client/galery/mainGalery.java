/*
 * Runs the main tabbed screen: it builds four tabs (GIF grid, videos, friends, notifications),
 * gives the auth hash from its launch intent to the last three, and sets the title from the
 * "realname" extra. Each resume starts an upload pass. The pass reads the names of unuploaded rows
 * from the local OctoDB table and sends each matching .mp4. It then fetches the server's rotated
 * video and GIF preview, and deletes the row once the clip has gone up. When the settings screen
 * returns, a pending "updated" flag makes it post the saved nickname and password to the server.
 * Back and home both need two presses to exit.
 */
package com.dalvoza.client.galery;

import android.annotation.SuppressLint;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalvoza.client.DalvozaApp;
import com.dalvoza.client.R;
import com.dalvoza.client.Tools;
import com.dalvoza.client.accounts.FriendsActivity;
import com.dalvoza.client.camera.captureVideo;
import com.dalvoza.client.camera.sendRequest;
import com.dalvoza.client.camera.videoUploadClass;
import com.dalvoza.client.notifications.NotificationActivity;
import com.dalvoza.client.services.notif;
import com.dalvoza.client.settings.UserSettingsActivity;

import java.io.IOException;

/**
 * The static flags are shared by every instance of this activity, so the back-press count and the
 * upload guard outlive a recreated screen.
 */
public class mainGalery extends TabActivity {
	
	SharedPreferences sp;

	/**
	 * Set from the "hash" extra at the end of onCreate and sent as auth_token by both background
	 * tasks and to the capture screen.
	 */
	private String auth_hash="";
	/**
	 * True only when the launch intent carried a non-empty realname without "nomail"; gates the
	 * capture and settings menu items.
	 */
	private boolean user_reged=false;
	/**
	 * Counts presses of back or home: 0 shows a toast and becomes 1, and the next press of either
	 * exits and resets it to 0.
	 */
	private static int back = 0;
	/**
	 * True while an upload pass runs, so a resume in the meantime does not collect the same rows
	 * again; the next resume after the pass starts a new one.
	 */
	private static boolean uploading = false;
	
	/**
	 * Filled from preferences in onActivityResult just before updateUserData runs, so the task
	 * posts the values stored when the settings screen returned.
	 */
	String user_pass="";
	String user_login="";
	
	@SuppressLint({ "InlinedApi", "NewApi" })//new api need to set action Bar style
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme has to be set before super.onCreate and setContentView, or the views are built
		// with the default theme.
		setTheme(android.R.style.Theme_DeviceDefault_Light);
		
		//ActionBar
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.galery_main);
		Intent intent = getIntent();

		// portrait
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		String realname = intent.getStringExtra("realname");
		
		// Example: "Ann" gives title "Ann" and registered; null, "" or any name containing
		// "nomail" falls back to the gallery title and unregistered.
		if((realname != null) && (realname.length() > 0) && (!realname.contains("nomail"))){
			setTitle(realname);
			user_reged=true;
		}
		else{
			setTitle(getString(R.string.dalvoza_gallery));
			user_reged=false;
		}
		
		final TabHost tabHost = getTabHost();
		TabHost.TabSpec tabSpec;

		// Tab order matters: setTabColor colours children 0 to 3 by index, so adding, removing or
		// reordering tabs must be matched there.
		tabSpec = tabHost.newTabSpec("tag1");
		tabSpec.setIndicator(
				"",
				getResources().getDrawable(R.drawable.ic_giftab_logo));
		tabSpec.setContent(new Intent(this, tab_1_Activity.class));
		tabHost.addTab(tabSpec);

		tabSpec = tabHost.newTabSpec("tag2");
		tabSpec.setIndicator("",
				getResources().getDrawable(R.drawable.ic_videotab_logo));
		tabSpec.setContent(new Intent(this, tab_2_Activity.class).putExtra("hash",intent.getStringExtra("hash")));
		tabHost.addTab(tabSpec);

		tabSpec = tabHost.newTabSpec("tag3");
		tabSpec.setIndicator("",
				getResources().getDrawable(R.drawable.ic_followtab_logo));
		tabSpec.setContent(new Intent(this, FriendsActivity.class).putExtra("hash",intent.getStringExtra("hash")));
		tabHost.addTab(tabSpec);

		tabSpec = tabHost.newTabSpec("tag4");
		tabSpec.setIndicator("",
				getResources().getDrawable(R.drawable.ic_eventtab_logo));
		tabSpec.setContent(new Intent(this, NotificationActivity.class).putExtra("hash",
				intent.getStringExtra("hash")));
		tabHost.addTab(tabSpec);

		// color to Tab
		tabHost.getTabWidget().setDividerDrawable(null);

		// Colours are reapplied on every change because the highlight has to move from the old tab
		// to the new one.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String arg0) {
				setTabColor(tabHost);
			}
		});
		setTabColor(tabHost);
		
		auth_hash = intent.getStringExtra("hash");
				
		//send a screen view hit
		String ACTIVITY_NAME = "MainGalery";    	// set name
		Tracker t = ((DalvozaApp) getApplication()).getTracker(DalvozaApp.TrackerName.APP_TRACKER);
		t.setScreenName(ACTIVITY_NAME);
		t.send(new HitBuilders.AppViewBuilder().build());		

	}

	/*
	 * Set color on tabs
	 */
	public void setTabColor(TabHost tabhost) {
		// Base colours are set first and the current tab is painted last, so the highlight
		// overrides that tab's base colour.
		tabhost.getTabWidget().getChildAt(0)
				.setBackgroundColor(Color.parseColor("#99CC00"));
		tabhost.getTabWidget().getChildAt(1)
				.setBackgroundColor(Color.parseColor("#FFBB33"));
		tabhost.getTabWidget().getChildAt(2)
				.setBackgroundColor(Color.parseColor("#FF4444"));
		tabhost.getTabWidget().getChildAt(3)
				.setBackgroundColor(Color.parseColor("#AA66CC"));
		tabhost.getTabWidget()
				.getChildAt(tabhost.getCurrentTab())
				.setBackgroundColor(Color.parseColor("#33B5E5"));
	}

	/* ADD ACTION BAR START */
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.gallery_action_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onResume() {
		//check up uploading	
		super.onResume();
		// Every resume starts a new upload pass over the pending rows in OctoDB, unless one runs.
		if (!uploading) new uploadVideoAsync().execute();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret = false;

		int id = item.getItemId();

		switch (id) {
		case R.id.action_capture:
			// An unregistered user gets an alert instead of the capture screen; the item is still
			// reported as handled.
			if(user_reged){
			Intent i = new Intent(mainGalery.this, captureVideo.class);
			i.putExtra("hash", auth_hash);
			startActivity(i);
			} else {
				Tools tools = new Tools();
				tools.Alert(mainGalery.this, getString(R.string.ups), getString(R.string.before_reg));
			}
			ret = true;
			break;
		case R.id.action_settings:
			if(user_reged){
			Intent intent_setting = new Intent(mainGalery.this,UserSettingsActivity.class);
			// Request code 1 is what onActivityResult checks to react to the settings screen
			// closing.
			startActivityForResult(intent_setting, 1);
			} else {
				Tools tools = new Tools();
				tools.Alert(mainGalery.this, getString(R.string.ups), getString(R.string.before_reg));
			}
			ret = true;
			break;
		case R.id.action_upload:
			ret = true;
			break;
		case android.R.id.home:

			// The home arrow shares the back counter with onBackPressed, so one home press
			// followed by one back press also exits; exiting this way returns RESULT_OK with name
			// "MAIN_GALERY".
			if(back > 0)
			{
				back = 0;
				Intent returnIntent = new Intent();
				returnIntent.putExtra("name", "MAIN_GALERY");
				setResult(RESULT_OK, returnIntent);
				finish();
			}
			else{
				Tools tools = new Tools();
				tools.Toast(mainGalery.this, getString(R.string.for_exit));
				back++;
			}
			ret = true;
			break;
	
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/* ADD ACTION BAR END */
	
	public class updateUserData extends AsyncTask<Void, Void, Void>{
		
		/**
		 * Written on the background thread; tost is read only in onPostExecute, after
		 * doInBackground has returned.
		 */
		String ret = "";
		boolean tost = false;
		sendRequest sendTools = new sendRequest();
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}	
		
		@Override
		protected Void doInBackground(Void... voids) {
						
			//create a 2D array for post data
			String[][] params = new String[3][2];
			
			//set auth hash for post request
			params[0][0] = "auth_token";
			params[0][1] = auth_hash;
			
			//set username for post request
			params[1][0] = "username";
			params[1][1] = user_login;
			
			//set passwd for post request
			params[2][0] = "passwd";
			params[2][1] = user_pass;

			try {
				//load stream
				ret = sendTools.sendPostRequest(getString(R.string.server_address)+"/android/settings.php",params,3);
				// Reached only if sendPostRequest returned without IOException; any response text
				// counts as success for the toast.
				tost = true;
			} catch (IOException e) {
				// Unsent: the next return from the settings screen sends them again.
				sp.edit().putString("updated", "0").commit();
			}
			
			return null;
		}
			
		@Override
		protected void onPostExecute(Void params) {
			super.onPostExecute(params);
			Tools too = new Tools();
			if(tost){
				too.Toast(mainGalery.this, getString(R.string.cong_updated));
			} else {
				too.Toast(mainGalery.this, getString(R.string.no_connection));
			}
		}
		
	}
	
	@Override
	public void onBackPressed() {
		if(back > 0)
		{
			back = 0;
			finish();
		}
		else{
			Tools tools = new Tools();
			tools.Toast(mainGalery.this, getString(R.string.for_exit));
			back++;
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)  {	
	  // Runs whatever resultCode the settings screen returns; the request code alone decides.
	  if (requestCode == 1) {
		  sp = PreferenceManager.getDefaultSharedPreferences(this);  
		  // The flag is set to "1" before sending so a second return does not start a second send;
		  // the task puts "0" back if the send fails.
		  if( sp.getString("updated", "").contains("0")){
			  SharedPreferences.Editor editor = sp.edit();
			    editor.putString("updated", "1");
			    editor.commit();
			    try{
		    	user_pass = sp.getString("password", "");
			    } catch (Exception e){	}
			    
			    try{
			    user_login = sp.getString("nickname", "");
			    }catch (Exception e){	}
			    new updateUserData().execute();
		  }
	  }
	}
	
	//Video upload and proccesing 
	 
	public class uploadVideoAsync extends AsyncTask<Void, Void, Void>{
		
		String ret = "";
		/**
		 * One slot per pending row collected in onPreExecute; null or empty slots are skipped by
		 * both later phases.
		 */
		String[] file_name = new String[100];
		sendRequest sendTools = new sendRequest();
		
		/* SQL INIT */
		SQLiteDatabase myDB = null;
		String TableName = "OctoLocalVideo";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set on the UI thread before the query, so a resume during the pass sees it and does
			// not start another.
			uploading = true;
			myDB = openOrCreateDatabase("OctoDB", MODE_PRIVATE, null);
			Cursor c = myDB.rawQuery("SELECT * FROM "+ TableName +" WHERE uploaded='0'",  null);

			int nameIndex = c.getColumnIndex("VideoHashName");
			int uploadedIndex = c.getColumnIndex("uploaded");

			// Check if our result was valid.
			c.moveToFirst();
			int i = 0;

			if (c != null) {
				// Loop through all Results
				if (c.getCount() > 0) {
					do {					
						// The WHERE clause already selects uploaded='0'; this recheck keeps only
						// rows whose column reads as integer 0.
						if (c.getInt(uploadedIndex) == 0) {

							file_name[i++] = c.getString(nameIndex);

						}						
					} while (c.moveToNext());
					c.close();
				} else {
					c.close();
				}
			}
			myDB.close();
		}

		@Override
		protected Void doInBackground(Void... voids) {
					
			videoUploadClass upvideo = new videoUploadClass();
			
				// Each name maps to <external storage>/dalvoza/video/<name>.mp4.
				for (int k = 0; k < file_name.length; k++) 
				{
					String file_name_tmp = file_name[k];
					if (file_name_tmp != null && file_name_tmp.length() != 0) 
					{
						try {
							int count = 0;
							// Example: "fail", "fail", "fail" stops at count 3 with ret still
							// "fail"; "fail" then "ok" stops at count 2.
							do {
								count++;
								//upload video, up to 3 attempts
								ret = upvideo.uploadFile(
										getString(R.string.server_address)
												+ "/android/upload.php",
										Environment.getExternalStorageDirectory()
												.getAbsolutePath()
												+ "/dalvoza/video/"
												+ file_name_tmp + ".mp4",
										auth_hash);
							} while ((ret.contains("fail")) && (count < 3));

						} catch (Exception e) {
							// Any exception during the attempts is treated the same as a failed
							// response.
							ret = "fail";
						}// NON interrupt
						if (ret.contains("fail")) {
							// Not uploaded: the row stays for the next pass, with no notice.
							file_name[k] = null;
							continue;
						}

						String[][] postData = new String[3][2];

						postData[0][0] = "auth_token";
						postData[0][1] = auth_hash;

						// Only a non-empty upload response leads to fetching the server's rotated
						// copy; a failure there is logged and the pass goes on.
						if ((ret.length() != 0)){
							
							try {
								//download rotate video file
								sendTools.downloadVideo(getString(R.string.server_address)
												+ "/android/uploads/" + file_name_tmp
												+ "_rotate.mp4");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}// end if

						String[][] postData1 = new String[2][2];
						postData1[0][0] = "auth_token";
						postData1[0][1] = auth_hash;

						// The GET request carries the auth token and the bare hash name; the 2 is
						// the number of pairs.
						postData1[1][0] = "file_name";
						postData1[1][1] = file_name_tmp;

						try {
							ret = sendTools.sendGetRequest(getString(R.string.server_address)
													+ "/android/create_gif_1.php",
											postData1, 2);

							// A non-empty response is passed as is to downloadImage; an empty one
							// skips the preview download.
							if (ret.length() != 0){
								try {
									sendTools
											.downloadImage(ret);
								} catch (Exception e) {
									e.printStackTrace();								
								}// NON interrupt
							}
						} catch (Exception e) {
							e.printStackTrace();
						}// NON interrupt
					} // end if
				}// end for
				
			return null;
		}
			
		@Override
		protected void onPostExecute(Void params) {
			super.onPostExecute(params);
			// Cleared on the UI thread before the rows are deleted; a resume that follows starts a
			// fresh pass.
			uploading = false;
			
				// Every name still collected, one whose clip went up, is deleted from
				// OctoLocalVideo here, so the next resume will not pick it up again.
				for (String file_name_tmp : file_name){
				if( file_name_tmp != null && file_name_tmp.length() != 0) {
						Log.d("octssssssssssso", file_name_tmp);
						updateTable(file_name_tmp);
						
						//create notification 
						Intent intent = new Intent(mainGalery.this, notif.class);
						// One notification request per uploaded clip: the service is started with
						// action "end_prepare" and stopService is requested straight after.
						startService(intent.putExtra("action","end_prepare")); 
						stopService(intent);

						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					
				}				
			}			    
			
			Log.d("sss","");
		}
		
		private void updateTable(String videoName){
			// Opens its own handle because the one from onPreExecute was closed; the name is
			// trimmed to match the stored VideoHashName.
			SQLiteDatabase myDB = openOrCreateDatabase("OctoDB", MODE_PRIVATE, null);
			myDB.delete("OctoLocalVideo", "VideoHashName = ?", new String[]{videoName.trim()});
		    myDB.close();
		    
		}
	}

}
