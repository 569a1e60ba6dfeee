package com.dalvoza.client.galery;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalvoza.client.DalvozaApp;
import com.dalvoza.client.R;
import com.dalvoza.client.Tools;
import com.dalvoza.client.preview_pack.PlayerActivity;

import java.io.File;

public class tab_2_Activity extends Activity{

	GridView gridview;
	private Bitmap[] previews;
	final Tools tools = new Tools();
	public String[] paths;
	public String auth_hash = "";
	int back = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tab2);
		this.auth_hash = this.getIntent().getStringExtra("hash");
		gridview = (GridView) findViewById(R.id.gridview2);
		
	
		// onCreate, onStart and onResume each start this load, so opening the screen reads the
		// folder three times. Each finished task sets a fresh adapter.
		new loadVideoAdapter().execute();		
		
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{   		  					
				// flag_on_press is static, so it is shared by every instance of this screen. When
				// it is set, this one click is swallowed and the flag is cleared, so the next
				// click is handled normally.
				if(flag_on_press)
					flag_on_press=false;
				else
				{
					ImageView imv=(ImageView)v;
					String video_tag = imv.getTag().toString();
					
					/////////////////////check upload status
					int uploaded_status = getVideoUploadStatus(video_tag.substring(video_tag.lastIndexOf("/") + 1));
					// Only the file name is passed, e.g. "abc.jpg" from
					// ".../dalvoza/video/abc.jpg". The lookup strips ".jpg" to get the key.
					if(uploaded_status==1) //video uploaded
					{
						Intent intent = new Intent(tab_2_Activity.this, PlayerActivity.class);
			            // The video sits beside its thumbnail under the same base name, e.g.
			            // ".../video/abc.jpg" gives ".../video/abc.mp4".
			            intent.putExtra("video_preview", video_tag.substring(0,video_tag.lastIndexOf(".")) + ".mp4");
			            intent.putExtra("class", "tab_2");
			            intent.putExtra("hash", auth_hash);
			            tab_2_Activity.this.startActivity(intent);
					}
					else	   ///video does'nt upload
					{
						Tools too = new Tools();
			    		too.Alert(tab_2_Activity.this,tab_2_Activity.this.getString(R.string.ups),tab_2_Activity.this.getString(R.string.video_processing));
					}
				}				
				
							
			}
		});
		
		
		/////////////analytic code section
		String ACTIVITY_NAME = "tab2";
		DalvozaApp application = (DalvozaApp) getApplication();
		Tracker mTracker = application.getTracker(DalvozaApp.TrackerName.APP_TRACKER);
		mTracker.setScreenName(ACTIVITY_NAME);
		mTracker.send(new HitBuilders.AppViewBuilder().build());

		//start force portrait mode
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	

	
	/**
	 * Reads the video folder off the UI thread, then binds the grid on the UI thread. Results pass
	 * through the activity fields paths and previews.
	 */
	public class loadVideoAdapter extends AsyncTask<Void, Void, Void> {
	public ProgressDialog dialog;
		
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	
		
	}
		
	/**
	 * Reading the video thumbnails from the local folder in background
	 * */
	@Override
	protected Void doInBackground(Void... params) 
	{
		paths = getFileFromFolder();			
		return null;
	}
	
	/**
	 * After completing background task set the grid adapter
	 * **/
	@Override
	protected void onPostExecute (Void params) 
	{
		super.onPostExecute(params);

		gridview.setAdapter(new VideoAdapter(tab_2_Activity.this, paths,previews));

			
	}
		
		private String[] getFileFromFolder()
		{
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/dalvoza/video/";
			File f = new File(path);	
			int i=0;
			File[] file = f.listFiles();
			// folder missing or unreadable
			if (file == null) file = new File[0];
			
			int all_photo = 0;			
			for (File file1 : file)
			{			
				// Any name containing "jpg" anywhere is counted, not only the extension. The
				// second loop uses the same test, so s is filled exactly.
				if(file1.getName().contains("jpg"))all_photo++;	
			}
			String[]s = new String[all_photo];	
			
			int j=0;	
			for (File file2 : file)
			{			
				if(file2.getName().contains("jpg"))
				{
					s[j] = Environment.getExternalStorageDirectory().getAbsolutePath() + "/dalvoza/video/" + file2.getName();
					j++;	
				}			
			}

			
			///remove Null var from string
			Tools tools = new Tools();
			s = tools.removeNull(s);				
			// A new array on every load, shared once filled; thumbnails are stored by the same
			// index as their path in s.
			Bitmap[] bitmaps = new Bitmap[s.length];
			for(String str : s)
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Bitmap myBitmap = BitmapFactory.decodeFile(str, options);					
				// bitmaps[i] pairs with s[i]. decodeFile returns null for an unreadable file,
				// which leaves a null thumbnail in that slot.
				bitmaps[i] = myBitmap;
				i++;
			}	
			previews = bitmaps;
			return s;			
		}
	}
	
	static final int[] sel_pos = new int[30];
	static boolean  flag_on_press = false;
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		new loadVideoAdapter().execute();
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
	    new loadVideoAdapter().execute();
	    GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	
	private int getVideoUploadStatus(String videoHashName)
	{
		// A name with no row in the table is treated as uploaded.
		int uploaded = 1;
		String TableName = "OctoLocalVideo";
		
		////uploaded: 0 is not uploaded, 1 is uploaded
		SQLiteDatabase myDB = this.openOrCreateDatabase("OctoDB", Context.MODE_PRIVATE, null);
		Cursor c = myDB.rawQuery("SELECT * FROM " + TableName + " WHERE VideoHashName=?", new String[]{videoHashName.replace(".jpg", "").trim()});		
		int uploadedIndex = c.getColumnIndex("uploaded");
		c.moveToFirst();
		if(c!=null)
		{				
			if(c.getCount() > 0)
			{				
				// Only 0 means not uploaded; any other value counts as uploaded.
				if(c.getInt(uploadedIndex)==0)uploaded = 0; else uploaded=1;			
			}		
		}
		c.close();
		myDB.close();
		return uploaded;
	}
	
	 @Override
     public void onBackPressed() 
     {
    		  // The first press only shows the for_exit toast. Any later press exits, since back
    		  // is not reset in between.
    		  if(back > 0)
    		  {
				super.onBackPressed();
				back = 0;
    			finish();
    		  }
    		  else
    		  {    			  
    			  Tools tools = new Tools();    			        			  
    			  tools.Toast(tab_2_Activity.this, getString(R.string.for_exit));
    			  back++;   			  
    		  } 
     }
}
