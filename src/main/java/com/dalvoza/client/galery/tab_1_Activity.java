/*
 * Shows a grid of GIF previews from external storage: a background load lists the files in
 * dalvoza/gif and keeps each .gif that has a .jpg of the same name in dalvoza/video. It decodes
 * those images at reduced size and sets a new adapter with the preview paths and bitmaps. A long
 * press toggles a selection border and a flag that swallows the click that follows. A plain click
 * opens GIFViewActivity with the tapped view's tag. Loads start from onCreate, onStart and
 * onResume, so a first launch starts three of them.
 */
package com.dalvoza.client.galery;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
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

import java.io.File;
import java.util.Arrays;

@SuppressWarnings("deprecation")
public class tab_1_Activity extends Activity {

	GridView gridview;
	/**
	 * Static and replaced, once filled, by every load, so all instances share the latest decoded
	 * previews.
	 */
	private static Bitmap[] previews;

	/**
	 * Selection state by grid position, 1 selected and 0 not; grows with the grid when a load
	 * lists more GIFs than it holds.
	 */
	static int[] sel_pos = new int[30];
	/**
	 * Set by a long press and cleared by the next click, which is then ignored instead of opening
	 * the viewer.
	 */
	static boolean flag_on_press = false;
	View old;

	/**
	 * Holds the .jpg preview paths that have a matching GIF, not the GIF paths; replaced by each
	 * finished load.
	 */
	public String[] paths;
	final Tools tools = new Tools();
	private ActionBar mActionBar;
	private float mActionBarHeight;
	
	/**
	 * Per instance here, unlike the static counter in the main screen: the first back press shows
	 * a toast, the second exits.
	 */
	int back = 0;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tab1);

		gridview = (GridView) findViewById(R.id.gridview);
		new loadImageAdapter().execute();

		gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id) {

				flag_on_press = true;

				// Toggles between border and border_off and records 1 or 0 at the same position.
				if (sel_pos[position] == 1) {
					v.setBackgroundResource(R.layout.border_off);
					sel_pos[position] = 0;
				} else {
					v.setBackgroundResource(R.layout.border);
					sel_pos[position] = 1;
				}

				// Returning false leaves the long press unconsumed, so a click event still
				// arrives; flag_on_press makes onItemClick drop it.
				return false;
			}
		});

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				if (flag_on_press) {
					flag_on_press = false;

				} else {
					Intent intent = new Intent(tab_1_Activity.this,GIFViewActivity.class);
					
					//transmission not from drawable but from file
					ImageView imv = (ImageView)v;
					intent.putExtra("image_preview",imv.getTag()+"");
					intent.putExtra("shared_text","");
					intent.putExtra("short_text","");
					intent.putExtra("class", "tab_1");
					
					startActivity(intent);
				}
			}
		});

		//send a screen view hit
		String ACTIVITY_NAME = "tab1";      	// set name
		Tracker t = ((DalvozaApp) getApplication()).getTracker(DalvozaApp.TrackerName.APP_TRACKER);
		t.setScreenName(ACTIVITY_NAME);
		t.send(new HitBuilders.AppViewBuilder().build());		

		//portrait for tab activity
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	}

	/**
	 * Called before the options menu is shown
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.action_send);
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	
	}

	@Override
	protected void onResume() {
		super.onResume();
		new loadImageAdapter().execute();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		new loadImageAdapter().execute();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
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
		case R.id.action_send:
			tools.Toast(tab_1_Activity.this, "send");
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	public class loadImageAdapter extends AsyncTask<Void, Void, Void> {

		public ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			paths = getFileFromFolder();
			return null;
		}

		@Override
		protected void onPostExecute(Void params) {
			super.onPostExecute(params);
			// Arrays.copyOf pads new entries with 0, so new positions start unselected; e.g. 30
			// entries and 42 paths give 42 entries. It never shrinks.
			if (sel_pos.length < paths.length) sel_pos = Arrays.copyOf(sel_pos, paths.length);
			gridview.setAdapter(new ImageAdapterFormGIF(tab_1_Activity.this,
					paths, previews));
		}

		private String[] getFileFromFolder() {
			Tools tools = new Tools();
			tools.checkSdcardFolders();

			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/dalvoza/gif/";
			File f = new File(path);
			File[] file = f.listFiles();
			// folder missing or unreadable
			if (file == null) file = new File[0];

			String[] s = new String[file.length];

			// preview image path for each gif that has one
			for (int i = 0; i < file.length; i++) {

				// Example: "clip.gif" looks for dalvoza/video/clip.jpg; if it exists that path
				// fills s[i], otherwise s[i] stays null.
				File tmp = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/dalvoza/video/"
						+ file[i].getName().replace(".gif", ".jpg"));

				if ((file[i].getName().contains(".gif")) && (tmp.exists()))
					s[i] = Environment.getExternalStorageDirectory()
							.getAbsolutePath()
							+ "/dalvoza/video/"
							+ file[i].getName().replace(".gif", ".jpg");
			}

			// s holds null where a file had no preview or was not a GIF, and removeNull is applied
			// before decoding so bitmaps lines up with tmp.
			String[] tmp = tools.removeNull(s);
			// Filled before it is shared, so a load running beside this one never sees it half done.
			Bitmap[] bitmaps = new Bitmap[tmp.length];
			int i = 0;

			for (String str : tmp) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				// A sample size of 2 halves width and height, a quarter of the pixels: a 640x480
				// preview decodes to 320x240.
				options.inSampleSize = 2;
				bitmaps[i++] = BitmapFactory.decodeFile(str, options);
			}
			previews = bitmaps;

			return tmp;
		}
	}

	public void onBackPressed() {
		if(back > 0){
			// super.onBackPressed already finishes the activity; the counter is reset afterwards.
			super.onBackPressed();
			back = 0;
			finish();
		}
		else{
			Tools tools = new Tools();
			tools.Toast(tab_1_Activity.this, getString(R.string.for_exit));
			back++;
		}
	}
}
