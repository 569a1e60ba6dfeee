/*
 * Records a short portrait video from the camera into an mp4 file on external storage, then lets
 * the user pass that file on to the settings screen. onResume opens the camera and picks a new
 * output path. surfaceCreated configures the camera and starts the preview. The round button
 * switches between onClickStartRecord and onClickStopRecord. Starting unlocks the camera for a
 * MediaRecorder and schedules a timer whose ticks fill the progress bar and end the recording by
 * themselves. onPause gives back the recorder, the camera and the timer, so each resume starts
 * from a newly opened camera.
 */
package com.dalvoza.client.camera;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalvoza.client.DalvozaApp;
import com.dalvoza.client.R;
import com.dalvoza.client.Tools;
import com.dalvoza.client.settings.VideoSettingsActivity;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class captureVideo extends Activity implements SurfaceHolder.Callback {

	/**
	 * Opened in onResume and released in onPause; setupCamera, the preview methods and the
	 * recorder all share this one instance.
	 */
	Camera camera;	
	SurfaceView surfaceView;
	SurfaceHolder surfaceHolder;
	File photoFile;
	String videoFile;
	Tools tools = new Tools();
	MediaRecorder mediaRecorder;
	/**
	 * True from a successful recorder start until onClickStopRecord; while it is set,
	 * onClickStartRecord does nothing.
	 */
	boolean started = false;
	ProgressBar pb;
	Button round_btn;
	Button next_btn;
	/**
	 * Progress counter, advanced by 7 on each timer tick and reset to 0 in onResume and at each
	 * start of a recording.
	 */
	int progress = 0;
	/**
	 * A new Timer is made for each recording and set back to null once cancelled, which is why the
	 * cancel calls sit inside try blocks.
	 */
	Timer timer;
	MyTimerTask myTimerTask;
	private String auth_hash = "";
	/**
	 * Button state: true after a successful start and false after a stop; it picks which branch
	 * action_start_stop takes.
	 */
	boolean start_flag = false;
	
	/**
	 * Upper bound in pixels on the width of a chosen size; cameras list sizes in landscape, so
	 * this limits the long side.
	 */
	private static final int PREVIEW_SIZE_MAX_WIDTH = 960;
	private static final int PICTURE_SIZE_MAX_WIDTH = 960;
	 
    public captureVideo() {
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate( savedInstanceState );
		
		   setContentView(R.layout.video_surf);
		   
		     // инициализируем SurfaceView
		    	surfaceView = (SurfaceView)findViewById(R.id.surfaceView);
		        // Locked to portrait; onResume turns the camera display by 90 degrees to match.
		        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		     // инициализируем Holder
		        surfaceHolder = surfaceView.getHolder();
		        // The preview can only be bound once the surface exists, so the camera is set up
		        // from surfaceCreated rather than here.
		        surfaceHolder.addCallback( this );
		        
		        
		         //инициализируем progress
		         pb = (ProgressBar)findViewById(R.id.videoProgressBar);
		         pb.setProgress(0);
		         
		     	 // Passed on unchanged to VideoSettingsActivity in next.
		     	 auth_hash = getIntent().getStringExtra("hash");
		         
		     	 
		         round_btn = (Button) findViewById(R.id.start_stop_btn);
		         
				 //кнопка далее
		         next_btn = (Button) findViewById(R.id.next_btn);
				 // Stays hidden until a recording is stopped, so the next screen is only reached
				 // after a recording has ended.
				 next_btn.setEnabled(false);
				 next_btn.setVisibility(View.INVISIBLE);
  		
				 View root = round_btn.getRootView();
			 
		
				 setTitle(getString( R.string.dalvoza_camera ));
				 
				 root.setBackgroundColor(getResources().getColor(android.R.color.black));
					
			    // ga analytics
				 String ACTIVITY_NAME = "captureVideo";
				 // Sends one screen view under this activity's name to the app tracker.
				 Tracker t = ((DalvozaApp) this.getApplication()).getTracker(DalvozaApp.TrackerName.APP_TRACKER);
			     t.setScreenName(ACTIVITY_NAME);
			     t.send(new HitBuilders.AppViewBuilder().build());
		
		   }
	//round button
	public void action_start_stop(View v)
	{
		
		// When start_flag is false, this tries to start, and the button turns into a stop button
		// only once the recorder is running.
		if(start_flag!=true)
		{
			onClickStartRecord(v);
			// Nothing records when the recorder could not be prepared.
			if (!started) return;
			round_btn.setBackgroundResource(R.drawable.round_button_dis);
			round_btn.setText(getString(R.string.stop));
			start_flag = true;
		}
		else
		{
			round_btn.setBackgroundResource(R.drawable.round_button);
			// Stopping also cancels the timer and restarts the preview, and then the next button
			// appears.
			onClickStopRecord(v);
			round_btn.setText(getString(R.string.start));
			start_flag = false;
			next_btn.setEnabled(true);
			next_btn.setVisibility(View.VISIBLE);
		}
	}
	
	
	 @Override
		public void onStart() {
		     super.onStart();
		     GoogleAnalytics.getInstance(this).reportActivityStart(this);
		 }
		 
		 @Override
		 protected void onStop() {
		     super.onStop();
		     GoogleAnalytics.getInstance(this).reportActivityStop(this);
		 }
	 
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Handle item selection
			switch (item.getItemId()) {
			case android.R.id.home:
				finish();	
			return true;
				
			default:
				return super.onOptionsItemSelected(item);	
			}
		}	
	
	
	/**
	 * Needs the camera opened in onResume. Any failure here, including a null camera, an empty
	 * size list or parameters rejected by setParameters, ends in the camera_busy alert.
	 */
	public void setupCamera() {
	    try 
	    {
	    	
	        Camera.Parameters parameters = camera.getParameters();
	        Size bestPreviewSize = determineBestPreviewSize(parameters);
	        Size bestPictureSize = determineBestPictureSize(parameters);
	      
	        
	       
	        parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
	        parameters.setPictureSize(bestPictureSize.width, bestPictureSize.height);
	        surfaceView.getLayoutParams().width = tools.getWidth(captureVideo.this);
	        surfaceView.getLayoutParams().height = tools.getHeight(captureVideo.this);
	        
	        // Continuous video focus is only requested where the camera lists it, since an
	        // unsupported mode would make setParameters throw.
	        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
	        	parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
	        camera.setParameters(parameters);
	    } catch (Exception e) {
	    	tools.Alert(this, getString(R.string.error), getString(R.string.camera_busy));
	    }
	}
	
	private Size determineBestPreviewSize(Camera.Parameters parameters) {
	    List<Size> sizes = parameters.getSupportedPreviewSizes();

	    return determineBestSize(sizes, PREVIEW_SIZE_MAX_WIDTH);
	}

	private Size determineBestPictureSize(Camera.Parameters parameters) {
	    List<Size> sizes = parameters.getSupportedPictureSizes();

	    return determineBestSize(sizes, PICTURE_SIZE_MAX_WIDTH);
	}
	
	/**
	 * Picks the widest size that passes a 16:9 check. Failing that, it picks the first size that
	 * fits 4:3, and failing that, the first listed size. Cameras list their sizes in landscape.
	 */
	protected  Size determineBestSize(List<Size> sizes, int widthThreshold) {
	    Size bestSize = null;
	    Size size;
	    // Example with sizes 1920x1080, 1280x720, 960x540 and 640x480: the first two are wider
	    // than 960, so the loop keeps 960x540.
	    int numOfSizes = sizes.size();
	    for (int i = 0; i < numOfSizes; i++) {
	        size = sizes.get(i);
	        // Integer division makes this check loose: 960x540 gives 60 == 60, and so does
	        // 960x544.
	        boolean isDesiredRatio = (size.height / 9) == (size.width / 16);
	        boolean isBetterSize = (bestSize == null) || size.width > bestSize.width;
	        boolean isInBounds = size.width <= PICTURE_SIZE_MAX_WIDTH;

	        if(isDesiredRatio && isInBounds && isBetterSize) {
	            bestSize = size;
	        }
	    }

	    // Reached when no 16:9 size fits within the width limit.
	    if(bestSize == null) {
	        Iterator<Size> iter = sizes.iterator();
	        while (iter.hasNext()) {
	            size = iter.next();
	            // The same loose test for 4:3: 640x480 gives 160 == 160.
	            boolean isDesiredRatio = (size.height / 3) == (size.width / 4);
	            boolean isBetterSize = (bestSize == null) || size.width > bestSize.width;
	            boolean isInBounds = size.width <= PICTURE_SIZE_MAX_WIDTH;

	            if (isDesiredRatio && isInBounds && isBetterSize) {
	                bestSize = size;
	                // the first fitting 3:4 size is taken
	                break;
	            }
	        }

	        if(bestSize == null) {
	            // An empty size list throws IndexOutOfBoundsException here.
	            return sizes.get(0);
	        }
	    }

	    return bestSize;
	}
	
	
	
	 
	public void refreshCamera() 
	{
	    // Without a surface there is nothing to draw the preview on, so the camera is left as it
	    // is.
	    if (surfaceHolder.getSurface() == null) 
	    {
	      // preview surface does not exist
	      return;
	    }
	    // stop preview before making changes
	    try 
	    {
	      camera.stopPreview();
	    } catch (Exception e)
	    {
	      // ignore: tried to stop a non-existent preview
	    }
	   
	    // start preview with new settings
	    try 
	    {
	      camera.startPreview();

	    } catch (Exception e)
	    {
	      // ignore 
	    }
	}
	
	/**
	 * Synchronized on the activity; setupCamera runs first so the preview starts with the chosen
	 * sizes and focus mode.
	 */
	private synchronized void startCameraPreview()
	{
		setupCamera();
		try
		{
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		}
		catch( Exception ex )
		{
			// no camera: setupCamera has shown camera_busy
		}
	}
	  @Override
	  public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {
		  
	  
	  }
	  
	  @Override
	  
	  public void surfaceCreated(SurfaceHolder holder) 
	  {
		  // Called once the surface exists; the camera opened in onResume is then configured and
		  // bound to this holder.
		  startCameraPreview();
		  try 
		  {
		       camera.setPreviewDisplay(holder);
		       camera.startPreview();

		      } catch (Exception e) 
		      {
		       e.printStackTrace();
		      } 
	  }
	  @Override
	  public void surfaceDestroyed(SurfaceHolder holder) 
	  {
	  }
	  /**
	   * Runs on the timer's own thread, so all view and recorder work is posted to the UI thread.
	   */
	  class MyTimerTask extends TimerTask {
	      public void run() {

	      runOnUiThread(new Runnable(){
	      public void run() {
	    	// Adds 7 per tick, so the 14th tick reaches 98. Ticks come one second apart after a
	    	// one-second delay, so a recording stops by itself about 14 seconds after it starts.
	    	pb.setProgress(progress+=7);
	    	if(pb.getProgress()==98) 
		    	{
	    		pb.setProgress(100);
		       	 timer.cancel();
		       	 timer = null;

			      // The recorder is stopped and released here first, so the onClickStopRecord call
			      // below finds it null and only resets the flags, the view and the preview.
			      if (mediaRecorder != null) {
			          mediaRecorder.stop();
			          releaseMediaRecorder();
			        }
			        refreshCamera();
			        round_btn.setBackgroundResource(R.drawable.round_button);
			     	onClickStopRecord(null);
			     	round_btn.setText(getString(R.string.start));
					start_flag = false;
					next_btn.setEnabled(true);
					next_btn.setVisibility(View.VISIBLE);
	    		}
	         }
	      });

	      }
	   }

	@Override
	protected void onResume() {
		super.onResume();
		pb.setProgress(0);
		progress = 0;
		try 
		{
			// Camera.open with no argument opens the first back-facing camera; it throws when
			// another client holds it, which leads to the camera_busy alert.
			camera = Camera.open();
		    camera.setDisplayOrientation(90);    
		    
		    // The output file sits in dalvoza/video under external storage, and its name comes
		    // from tools.generate_file_path on every resume, so a later recording gets a new path.
		    videoFile = String.format(
	        		Environment.getExternalStorageDirectory().getAbsolutePath()+
	        		"/dalvoza/video/%s.mp4",
	        		tools.generate_file_path());

	        started = false;
	        
		}
		catch (Exception e) 
		{
			 tools.Alert(this, getString(R.string.error), getString(R.string.camera_busy));
			
		}
		next_btn.setEnabled(false);
	    next_btn.setVisibility(View.INVISIBLE);
	      
	}
	@Override
	protected void onPause() {
		super.onPause();
		
		 // The recorder goes first because releaseMediaRecorder locks the camera again, which
		 // needs the camera still open.
		 releaseMediaRecorder();
	      if (camera != null)
	        camera.release();
	      camera = null;
	      try
	      {
	      // Throws when no recording ran, since timer is then null; the empty catch covers that
	      // case.
	      timer.cancel();
	      timer = null;
	      }catch(Exception e)
	      {
	    	  
	      }
	}
	
	public void onClickStartRecord(View v) {
	    if (!started) 
	    {
	      
	      // On failure prepareVideoRecorder has already released the recorder, so the release call
	      // below finds it null and does nothing.
	      if (prepareVideoRecorder()) {
	        mediaRecorder.start();
	      } else {
	        // prepare didn't work, release the recorder
	        releaseMediaRecorder();
	        tools.Alert(this, getString(R.string.error), getString(R.string.camera_busy));
	        return;
	      }
		     if (timer != null) 
		     {
		         timer.cancel();
		       }
		     // A new Timer is needed each time because a cancelled java.util.Timer accepts no more
		     // tasks.
		     timer = new Timer();
		     myTimerTask = new MyTimerTask();
		     progress = 0;
		     // The first tick comes one second after the start, then one each second.
		     timer.schedule(myTimerTask, 1000, 1000);
	      started = true;
	    }
	    
	  }

	  public void onClickStopRecord(View v) {
		  surfaceView.setEnabled(false);
	    started = false;
	      if (mediaRecorder != null) {
	        try {
	          mediaRecorder.stop();
	        } catch (RuntimeException e) {
	          // stopped before any frame was recorded: the output file is not usable
	          new File(videoFile).delete();
	        }
	        releaseMediaRecorder();
	      }
	    // Restarts the preview once the recorder has given the camera back.
	    refreshCamera();
	    try
	    {
	    timer.cancel();
	    timer = null;
	    }catch(Exception e)
	    {
	    	
	    }
	  }
	  
	  public void back(View v) {
		  finish();
	  }  
	  /**
	   * Passes the recorded path and the hash extra to VideoSettingsActivity; the button is only
	   * visible after a stop.
	   */
	  public void next(View v) {
		  Intent intent = new Intent();
		  intent.putExtra("video_path", videoFile);
		  intent.putExtra("hash", auth_hash);
		  intent.setClass(this, VideoSettingsActivity.class); 
		  startActivity(intent);
	  }
  
	  /**
	   * Follows the MediaRecorder order: unlock and attach the camera, set the sources, then the
	   * profile, output file and preview, then prepare. If prepare fails, it returns false with
	   * the recorder already released. Without a camera it returns false at once.
	   */
	  private boolean prepareVideoRecorder(){
		    if (camera == null) return false;
		    // Unlocking lets the recorder take the camera; releaseMediaRecorder locks it again for
		    // the preview.
		    camera.unlock();
		    mediaRecorder = new MediaRecorder();

		    mediaRecorder.setCamera(camera);
		    
		    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		    mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		     
		    try {
		    	
		    	// A failure to get or apply the 480p profile is ignored, and prepare below then
		    	// decides whether recording can go ahead.
		    	mediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_480P));
		      
		    	
		    } catch (Exception e) {}
		  
		    mediaRecorder.setOutputFile(videoFile);
		    
		    // Set the preview output
		    mediaRecorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
		    
		    
		    try {
		      mediaRecorder.prepare();
		    } catch (Exception  e) {
		        e.printStackTrace();
		        releaseMediaRecorder();
		      return false;
		    }
		    return true;
		  }

		  /**
		   * Does nothing when no recorder exists, so callers may call it twice; otherwise it frees
		   * the recorder and locks the camera again for this app's preview.
		   */
		  private void releaseMediaRecorder(){
		    if (mediaRecorder != null) {
		      mediaRecorder.reset(); 
		      mediaRecorder.release();
		      mediaRecorder = null;
		      camera.lock(); 
		    }
		  }
	
}
