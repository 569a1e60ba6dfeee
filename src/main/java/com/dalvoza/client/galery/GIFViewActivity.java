/*
 * Shows one GIF file full width inside a WebView and offers sharing, deleting and an information
 * screen for it. onCreate works out the GIF path from the "image_preview" extra according to the
 * "class" extra. It then builds a small HTML page whose img tag points at that file and loads it.
 * The share button and the upload item both call share, which builds a PlusShare intent linking to
 * the server by the file's base name. The info button opens MoreInformationActivity with the share
 * texts.
 */
package com.dalvoza.client.galery;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.PlusShare;
import com.dalvoza.client.DalvozaApp;
import com.dalvoza.client.R;
import com.dalvoza.client.Tools;
import com.dalvoza.client.information.MoreInformationActivity;

import java.io.File;

public class GIFViewActivity extends Activity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<People.LoadPeopleResult> {
	 Uri image;
	 Tools tools = new Tools();
	 String class_ = "";
	 String shared_text = "";
	 String short_text = "";

	public GIFViewActivity() {

		   }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate( savedInstanceState);
		
		setContentView( R.layout.image_view);
		
		 setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		
		//share button intiialisation
		ImageButton imshare = (ImageButton) findViewById(R.id.imageButtonShare);   
        // Register the onClick listener with the implementation above   
        imshare.setOnClickListener(this);
        
        //information button
		ImageButton infbutton = (ImageButton) findViewById(R.id.information_button);   
        // Register the onClick listener with the implementation above   
        infbutton.setOnClickListener(this);
		
		// The class, short_text and shared_text extras are used without null checks, so a missing
		// one throws NullPointerException; image_preview is read only in the tab_1 and service
		// branches.
		Intent intent = getIntent();	
		
		//intent with image path from gallery
       if(intent.getStringExtra("class").contains("tab_1"))
       {
    	   // String.replace swaps every occurrence, so "/dalvoza/video/a.jpg" becomes
    	   // "/dalvoza/gif/a.gif". The info button is hidden for gallery items.
    	   image = Uri.parse(intent.getStringExtra("image_preview").replace("video", "gif").replace("jpg", "gif"));
    	   infbutton.setVisibility(View.INVISIBLE);
    	
       }
       
       // An empty short_text keeps the empty default, and an empty shared_text falls back to a
       // fixed hashtag line.
       if(intent.getStringExtra("short_text").length()>0)
       short_text = intent.getStringExtra("short_text");
       
       
        //shared text from parent
        if(intent.getStringExtra("shared_text").length()>0)
        shared_text = intent.getStringExtra("shared_text");
        else
        shared_text = "Hello from Google+! #DalvoZa #GIFS #Camera";
        
		// Runs after the tab_1 branch, so a class containing both words takes this path, which
		// keeps the folder and only swaps jpg for gif.
		if(intent.getStringExtra("class").contains("service"))
		{
			image = Uri.parse(intent.getStringExtra("image_preview").replace("jpg", "gif"));
		}
		
		
		//webview part
		
        Display display = getWindowManager().getDefaultDisplay(); 
        // The screen width in pixels sets both the viewport width and the img width, so the GIF
        // spans the screen.
        int width =  display.getWidth();
 	    WebView wv =(WebView) findViewById(R.id.webView);
 	   wv.getSettings().setAllowFileAccess(true);
       wv.getSettings().setJavaScriptEnabled(true);
       String imagePath =  "file://"+image; 
       wv.setInitialScale(1);
       wv.getSettings().setUseWideViewPort(true);
       String data = "<html><head>" +
 	    		  "<title>Example</title>" +
 	    		  "<meta name=\"viewport\" " +
 	    		  "content=\"width="+ width +", initial-scale=0.65 \" />" +
 	    		  "</head>";
 	              data = data
 	              +"<body bgcolor=\"#000000\"><center><img width=\""+ width +"\" src=\""+ imagePath +"\" /></center></body></html>";
           wv.loadDataWithBaseURL("", data, "text/html", "utf-8", "");
        getActionBar().setDisplayHomeAsUpEnabled(true);  
        setTitle(getString( R.string.dalvoza_gif ));
        
        // ga analytics
		String ACTIVITY_NAME = "GIFViewActivity";
		Tracker t = ((DalvozaApp) this.getApplication()).getTracker(DalvozaApp.TrackerName.APP_TRACKER);
		t.setScreenName(ACTIVITY_NAME);
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The trash, upload and send items come from this menu unless class_ contains gif_choose.
		if(!class_.contains("gif_choose"))
		getMenuInflater().inflate(R.menu.image_preview_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	public void share()
	 {
	 // Takes the last path segment and drops ".gif": "/sdcard/dalvoza/gif/abc.gif" gives "abc",
	 // which becomes the v parameter of the link.
	 String file_name = image.toString().substring(image.toString().lastIndexOf("/")+1).replace(".gif", "");
		
	 // The text is shared_text followed by fixed hashtags and short_text; the link is the
	 // server_address string resource plus the redirect script.
	 Intent shareIntent = new PlusShare.Builder(GIFViewActivity.this)
	        .setText(shared_text+" #DalvoZa #GIFS #Camera "+short_text)
	        .setType("text/plain")
        .setContentUrl(Uri.parse(getString(R.string.server_address)+"/octoredir.php?v="+file_name))
        .getIntent();

		startActivity(shareIntent);
	 }
	 

	   
	   @Override
	   public boolean onOptionsItemSelected(MenuItem item) {
	      // Handle item selection
	      switch (item.getItemId()) {
	      // preview back button
	      case android.R.id.home:
	         finish();
	         break;
	    
	      //dustbin button	 
	      case R.id.action_trash:
	         // The Uri's string is the plain file path; success is judged by exists afterwards
	         // rather than by delete's return value.
	         File f = new File(image.toString());
	         f.delete();
	         if(!f.exists())
	         {
	         tools.Toast(this, getString(R.string.removed));
	         finish();
	         }
	         else
	         tools.Toast(this, getString(R.string.our_trouble));
	         break;   
	      //upload button
	      case R.id.action_upload:
	         share();

	         break;
	      //send button
	      case R.id.action_send:
	            
	         
	         break;   
	      default:
	         return super.onOptionsItemSelected(item);
	      }
	      return true;
	   }
	
	
	@Override
	public void onConnected(Bundle connectionHint) {
		
	}

	@Override
	public void onConnectionSuspended(int cause) {
		
	}
	@Override
	public void onClick(View v) {
		// Find which View was clicked based on the id
		 switch(v.getId()) {
		 case R.id.imageButtonShare:
			 share();
			 break;
		 
		 case R.id.information_button:
			 more();
			 break;
			 
		 }   
	}
	
	//more button
	private void more()
	{
		// Passes the share texts on, with class naming this activity, for the information screen
		// to use.
		Intent intent = new Intent(this, MoreInformationActivity.class); 
		intent.putExtra("class","GIFViewActivity");
		intent.putExtra("shared_text", shared_text);
		intent.putExtra("short_text", short_text); 
    	startActivity(intent);
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		
	}

	@Override
	public void onResult(People.LoadPeopleResult loadPeopleResult) {
		
	}
	
	 @Override
		protected void onStart() {
		     super.onStart();
		     GoogleAnalytics.getInstance(this).reportActivityStart(this);
		 }
		 
		 @Override
		 protected void onStop() {
		     super.onStop();
		     GoogleAnalytics.getInstance(this).reportActivityStop(this);
		 }
}
