/*
 * Shows one video clip, named by the launching intent's "video_preview" extra, and lets the user
 * play it, delete it or pass it on. Taps on the surface and the player_button handler run the same
 * toggle: while no clip is playing, the shared MediaPlayer is reset, loaded from targetUri,
 * prepared and started, and a tap while it plays takes the pause branch. The options menu either
 * deletes the clip and its .jpg companion, optionally asking the server to drop it through
 * RemoveVideo, or hands the URI and auth hash to gif_choose. The player lives from onCreate to
 * onDestroy.
 */
package com.dalvoza.client.preview_pack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalvoza.client.DalvozaApp;
import com.dalvoza.client.R;
import com.dalvoza.client.Tools;
import com.dalvoza.client.camera.sendRequest;
import com.dalvoza.client.galery.gif_choose;

import java.io.File;
import java.io.IOException;

public  class  PlayerActivity extends Activity implements SurfaceHolder.Callback {
    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
	MediaPlayer mediaPlayer;
	/**
	 * Parsed from the "video_preview" extra; its string form is also used as a file path in
	 * trash_action and as the source of the server file name in RemoveVideo.
	 */
	Uri targetUri;
	/**
	 * True after the toggle paused playback, false after it started or resumed it.
	 */
	boolean pausing = false;
	/**
	 * True means the next toggle reloads and starts the clip; it goes false only after a
	 * successful start and is forced back to true whenever the player is not playing.
	 */
	boolean flag = true;
	/**
	 * Auth token from the "hash" extra, forwarded to gif_choose and sent to the server as
	 * auth_token.
	 */
	String auth_hash = "";
	Tools tools = new Tools();
	ImageButton play_btn = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_preview);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	    Intent intent = getIntent();
	    // The "video_preview" extra must be present: the URI is parsed here once and reused for
	    // every load, delete and send.
	    this.targetUri = Uri.parse(intent.getStringExtra("video_preview"));
	    auth_hash = intent.getStringExtra("hash");
		play_btn = (ImageButton) findViewById(R.id.play_button);
		getWindow().setFormat(PixelFormat.UNKNOWN);
		surfaceView = (SurfaceView) findViewById(R.id.surfaceview);
		surfaceHolder = surfaceView.getHolder();
		// The SurfaceHolder callbacks below are empty; the display is attached to the player on
		// each load instead.
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// One MediaPlayer serves the whole activity: each load resets and reuses it, and onDestroy
		// releases it.
		mediaPlayer = new MediaPlayer();
		// When a clip ends the play button is shown again; isPlaying is then false, so the next
		// tap reloads the clip.
		mediaPlayer.setOnCompletionListener(new OnCompletionListener(){@Override
		public void onCompletion(MediaPlayer mp) {
			//on_playback_completion
			play_btn.setVisibility(View.VISIBLE);
			;}});
		View.OnClickListener surfaceClickListener = new View.OnClickListener() {
			@Override
            public void onClick(View v) {
            	// Button visibility flips on every tap, whatever the player does next.
            	if(play_btn.getVisibility() == View.INVISIBLE)
            	play_btn.setVisibility(View.VISIBLE); else play_btn.setVisibility(View.INVISIBLE); 
            	// Whenever the player is not playing, for example before the first tap, after a
            	// clip ends or after a failed load, the tap goes to the reload branch below.
            	if(!mediaPlayer.isPlaying()) flag = true;
                if (!flag){
                    if (pausing){
                        pausing = false;
                        mediaPlayer.start();}
                    else {
                        pausing = true;
                        mediaPlayer.pause();}
                    flag = true;}
                else{
                        pausing = false;
                        // reset returns the player to its idle state, the only state in which
                        // setDataSource may be called, so the same player can be loaded again.
                        mediaPlayer.reset();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setDisplay(surfaceHolder);
                        try {
							mediaPlayer.setDataSource(getApplicationContext(), targetUri);
							// prepare is synchronous and blocks the UI thread until the clip is
							// ready; start is only valid after it succeeds.
							mediaPlayer.prepare();
						} catch (IllegalArgumentException | IOException | IllegalStateException e) {
						// On failure flag is left true, so the next tap tries the load again; this
						// return also skips the orientation request at the end.
						e.printStackTrace();
						// the clip can't be played: nothing to start
						return;}
                        mediaPlayer.start();
                        // Cleared only here, so the next tap while the clip plays takes the pause
                        // branch.
                        flag = false;}
            	// The screen is locked to portrait after every tap that reaches the player.
            	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);}};
            	setTitle(getString(R.string.dalvoza_video));
            	surfaceView.setOnClickListener(surfaceClickListener);
            	String ACTIVITY_NAME = "PlayerActivity";
            	// A screen view named PlayerActivity is sent through the app tracker once per
            	// onCreate.
            	Tracker t = ((DalvozaApp) getApplication()).getTracker( DalvozaApp.TrackerName.APP_TRACKER);
            	t.setScreenName(ACTIVITY_NAME);
            	t.send(new HitBuilders.AppViewBuilder().build());
}
	@Override
	public void onStart()
	{
	    super.onStart();
	    GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	@Override
	protected void onStop()
	{
	    super.onStop();
	    GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	protected void onDestroy() {
		super.onDestroy();
		// After release the player can't be used, so no toggle may run after this point.
		mediaPlayer.release();}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.video_preview_menu, menu);
		return super.onCreateOptionsMenu(menu);}
	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {}
	@Override
	public void surfaceCreated(SurfaceHolder arg0) {}
	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {}
	/**
	 * Runs the same toggle as the surface click listener and updates the same flag and pausing
	 * fields, so a change to one copy must be made in the other. It is public with a single View
	 * parameter, the form an XML onClick handler needs.
	 */
	public void player_button(View v) {
		if(play_btn.getVisibility() == View.INVISIBLE)
        	play_btn.setVisibility(View.VISIBLE); else play_btn.setVisibility(View.INVISIBLE); 
        	if(!mediaPlayer.isPlaying()) flag = true;
            if (!flag){
                if (pausing){
                    pausing = false;
                    mediaPlayer.start();}
                else {
                    pausing = true;
                    mediaPlayer.pause();}
                flag = true;}
            else{
                    pausing = false;
                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setDisplay(surfaceHolder);
                    try {
						mediaPlayer.setDataSource(getApplicationContext(), targetUri);
						mediaPlayer.prepare();
					} catch (IllegalArgumentException | IOException | IllegalStateException e) {
					e.printStackTrace();
					return;}
                    mediaPlayer.start();
                    flag = false;}
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id)
		{
		case R.id.action_trash:
		{
			trash_action();
			return true;}
			case R.id.action_upload:
			{
				return true;}
			case android.R.id.home:
			{
				finish();
				return true;}
			case R.id.action_send: {
					// Hands the clip's URI string, the auth hash and the "PlayerActivity" marker
					// to gif_choose; this activity stays open.
					Intent intent = new Intent();
					intent.putExtra("video_path", targetUri.toString());
				    intent.putExtra("hash", auth_hash);
					intent.putExtra("player", "PlayerActivity");
					intent.setClass(PlayerActivity.this, gif_choose.class);
					startActivity(intent);
					return true;}
		}

		return super.onOptionsItemSelected(item);
	}
	private void trash_action() {
		// Item positions matter to the click handler: 0 deletes on the device, 1 on the device and
		// the server, 2 cancels.
		final CharSequence[] items = {this.getString(R.string.delete_from_device), this.getString(R.string.delete_from_dev_and_serv), this.getString(R.string.cancel)};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getString(R.string.delete));
		builder.setItems(items, new DialogInterface.OnClickListener(){
		    public void onClick(DialogInterface dialog, int item) {
		    if(item == 0){File f = new File(targetUri.toString());
		    f.delete();
		    // The thumbnail path swaps each "mp4" in the string for "jpg", e.g.
		    // .../video/clip1.mp4 gives .../video/clip1.jpg.
		    File ff = new File(targetUri.toString().replace("mp4", "jpg"));
		    ff.delete();
		    // Success means neither file exists afterwards, so a clip with no thumbnail still
		    // counts as removed; the activity closes only on success.
		    if (!f.exists()&&!ff.exists()){
		    tools.Toast(PlayerActivity.this, getString(R.string.removed));
		    finish();}
		    else tools.Toast(PlayerActivity.this, getString(R.string.our_trouble));}
		    // The else after this block pairs only with this test, so dismiss also runs after the
		    // item 0 branch and for Cancel.
		    if(item == 1){File f = new File(targetUri.toString());
		    f.delete();
		    File ff = new File(targetUri.toString().replace("mp4", "jpg"));
		    ff.delete();
		    if (!f.exists()&&!ff.exists()){
			    tools.Toast(PlayerActivity.this, getString(R.string.removed));}
			    else tools.Toast(PlayerActivity.this, getString(R.string.our_trouble));
			    // The server request runs whatever the local result, and RemoveVideo's
			    // onPostExecute closes the activity.
			    new RemoveVideo().execute();}
		    else dialog.dismiss();}});
		AlertDialog alert = builder.create();
		alert.show();}
	/**
	 * Asks the server, from a background thread, to remove the clip under this user's auth token.
	 */
	public class RemoveVideo extends AsyncTask<Void, Void, Boolean>{
		protected Boolean doInBackground(final Void... args){
			sendRequest requestTools = new sendRequest();
			// Two name/value pairs, matching the count 2 passed to sendGetRequest.
			String[][] params = new String[2][2];
			params[0][0] = "auth_token";
			params[0][1] = auth_hash;
			params[1][0] = "file_name";
			// For example, <storage>/dalvoza/video/clip1.mp4 becomes clip1.
			params[1][1] = targetUri.toString().replace(".mp4", "").replace(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/dalvoza/video/", "");
            // The response is discarded; a failed request is told, and onPostExecute finishes the
            // activity either way.
            try {requestTools.sendGetRequest(getString(R.string.server_address)+"/android/remove.php", params, 2).trim();}
            catch (Exception e) {return false;}
            return true;}
		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) tools.Toast(PlayerActivity.this, getString(R.string.our_trouble));
			finish();}}}
