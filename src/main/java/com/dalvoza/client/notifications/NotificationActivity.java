/*
 * Shows the user's notifications, fetched from the server, in a list. Each onResume starts a
 * loadNotifications task. The task shows a progress dialog, posts the auth hash from the launching
 * intent to the notification endpoint off the UI thread, and splits the reply into Notification
 * objects. Back on the UI thread it binds a new NotificationAdapter and dismisses the dialog.
 * Leaving the screen with Back takes two presses.
 */
package com.dalvoza.client.notifications;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalvoza.client.DalvozaApp;
import com.dalvoza.client.R;
import com.dalvoza.client.Tools;
import com.dalvoza.client.camera.sendRequest;

import java.io.IOException;
import java.util.ArrayList;

public class NotificationActivity extends Activity implements NotificationAdapter.OnFollowClickListener{

	ListView contactListView;
	NotificationAdapter contactListAdapter;
	Tools tools = new Tools();
	Activity activity = this;
	/**
	 * Static, so every instance shares it; onCreate overwrites it with the intent's "hash" extra,
	 * which is null if the extra is absent.
	 */
	static String auth_hash = "";
	/**
	 * Counts Back presses: the first shows a toast, and the next one closes the activity.
	 */
	int back = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_tab_notification);		
		auth_hash = this.getIntent().getStringExtra("hash");
			
			
		/////////////analytic code section
		String ACTIVITY_NAME = "tab4";
		DalvozaApp application = (DalvozaApp) getApplication();
		Tracker mTracker = application.getTracker(DalvozaApp.TrackerName.APP_TRACKER);
		mTracker.setScreenName(ACTIVITY_NAME);
		mTracker.send(new HitBuilders.AppViewBuilder().build());

		//start force portrait mode
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
	}
	
	@Override
	protected void onStop()
	{
	    super.onStop();
	    GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	@Override
	protected void onStart()
	{
	    super.onStart();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // Runs on every resume, so returning to the screen refetches the list and replaces the
	    // adapter.
	    new loadNotifications().execute();
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
	
	/*
	 * ActionBar
	 * */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
      // Handle item selection
      switch (item.getItemId()) {
          case R.id.action_send:
        	  tools.Toast(this, "send");
              return true;	             
          default:
              return super.onOptionsItemSelected(item);
      }
		
      
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();		
	}
	
	
	/**
	 * Listener for when user clicks the Follow link
	 */
	@Override
	public void onFollowClick(View view,Notification contact) {
	}
	
	public class loadNotifications extends AsyncTask<Void, Void, Void> {
		// set progress dialog
		public ProgressDialog dialog;
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask runs these in that order.
		 */
		ArrayList<Notification> notifications;
		
		/**
		 * Before starting background pre_action show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(NotificationActivity.this);
			dialog.setMessage(getString(R.string.please_wait_2));
			dialog.setIndeterminate(true);
			// A cancelable dialog can be dismissed by the user while the fetch keeps running.
			dialog.setCancelable(true);
			dialog.show();
		}
		
		/**
		 * Fetching the server informations in background
		 * */
		@Override
		protected Void doInBackground(Void... params) 
		{
			
			notifications = getNewNotificationFromWeb();		
			return null;
		}
		
		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute (Void params) 
		{
			super.onPostExecute(params);
			// notifications is never null here; it is an empty list when the request fails or
			// returns nothing.
			contactListAdapter = new NotificationAdapter(NotificationActivity.this, notifications, NotificationActivity.this,auth_hash);
							
			contactListView = (ListView)findViewById(R.id.contact_list_view);
			contactListView.setAdapter(contactListAdapter);
			
			dialog.dismiss();
			
		}
		ArrayList<Notification> getNewNotificationFromWeb() 
		{			
			ArrayList<Notification> notification = new ArrayList<Notification>();
			// One key/value pair is sent: auth_token mapped to the stored hash.
			String[][] postData = new String[1][2];		
			postData[0][0] = "auth_token";
			postData[0][1] = auth_hash;
					
			String ret = "";
			sendRequest tools = new sendRequest();
				
			try 
			{
				// On IOException, ret stays empty, so the method returns an empty list.
				ret = tools.sendPostRequest(getString(R.string.server_address) + "/android/notification.php", postData, 1);			
			} catch (IOException e){}
				
			
			if(ret.length() > 0)
			{
				// Records are separated by "#####", and fields by "_SPLIT_" in the order username,
				// event, time; "u_SPLIT_e_SPLIT_t#####v_SPLIT_f_SPLIT_s" yields two entries.
				String[] tmp = ret.split("#####");
				for(String tmps : tmp)
				{
					if(tmps!=null)
					{
						// Drops records of three characters or fewer, such as the empty piece left
						// after a trailing separator.
						if(tmps.length() > 3) 
						{	
							Notification not = new Notification();
							
							// A record with fewer than three fields throws on the index access and
							// is skipped; a record is added only once all three fields are set.
							try
							{
								not.username = tmps.split("_SPLIT_")[0];
								not.notif_event = tmps.split("_SPLIT_")[1];
								not.time = tmps.split("_SPLIT_")[2];
								notification.add(not);
							}
							catch(Exception e)
							{	
								
							}
						}
					}
				
				}
			}
			return notification;
		}
	}

	 @Override
     public void onBackPressed() 
     {
    		  // back is never reset before exit, so after one toast any later Back press closes
    		  // the activity.
    		  if(back > 0)
    		  {
				super.onBackPressed();
				back = 0;
    			finish();
    		  }
    		  else
    		  {    			  
    			  Tools tools = new Tools();    			        			  
    			  tools.Toast(NotificationActivity.this, getString(R.string.for_exit));
    			  back++;   			  
    		  } 
     }
}
