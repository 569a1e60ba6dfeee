package com.dalvoza.client.information;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.dalvoza.client.R;

public class MoreInformationActivity extends Activity {

	String short_text = "";
	String long_text = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_information);
		
		//start force portrait mode
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		Intent intent = getIntent(); // will return the intent that was used to switch to the current activity.	
	    // getStringExtra returns null for a missing extra, so the caller must supply both
	    // shared_text and short_text.
	    long_text = intent.getStringExtra("shared_text");
	    short_text = intent.getStringExtra("short_text");
	    
	    
	    this.setTitle(short_text);		
		TextView tw = (TextView) findViewById(R.id.holyday_long_descr);
		tw.setText(long_text);
		
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_more_information, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_settings) 
		{
			// The settings item is consumed without any action.
			return true;
		}
		else if (id == android.R.id.home) 
		{
		    // Up just closes this screen and returns to whoever started it.
		    finish();
		    return true;
		}
		return super.onOptionsItemSelected(item);
	}
	

}
