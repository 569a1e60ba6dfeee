/*
 * Start screen that shows a live portrait camera preview behind a Plus sign-in button and a skip
 * link, and starts background work on launch. onCreate installs a crash handler, builds the Google
 * API client, wires the views and runs three AsyncTasks that upload saved crash logs, fetch GIFs
 * into external storage and create the local video table. The camera is opened in onResume,
 * configured and attached to the surface in surfaceCreated, and released in onPause, so the
 * surface code works on whatever camera onResume left in the field. The sign-in path and the skip
 * link both end in LoginActivity, whose result returns through onActivityResult.
 */
package com.dalvoza.client;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.dalvoza.client.analytics.CustomExceptionHandler;
import com.dalvoza.client.camera.sendRequest;
import com.dalvoza.client.camera.videoUploadClass;
import com.dalvoza.client.registration.LoginActivity;
import com.dalvoza.client.services.DayImage;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener,
        SurfaceHolder.Callback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<People.LoadPeopleResult> {

    /**
     * Width limit checked against every candidate in both passes of determineBestSize, for preview
     * and picture sizes alike.
     */
    private static final int PICTURE_SIZE_MAX_WIDTH = 960;
    /**
     * Handed to determineBestSize as the preview width threshold by determineBestPreviewSize.
     */
    private static final int PREVIEW_SIZE_MAX_WIDTH = 960;
    /**
     * onActivityResult treats this code, REQUEST_CODE_SIGN_IN and
     * REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES alike: a RESULT_OK return reconnects the client if it
     * is idle.
     */
    private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
    private GoogleApiClient mGoogleApiClient;
    private SignInButton mSignInButton;
    private static final int REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES = 2;
    /**
     * Static so the static downloadImage task can read it; it is empty until onCreate sets it to
     * the server address.
     */
    static String site_name = "";
    private static final int REQUEST_CODE_SIGN_IN = 1;
    /**
     * Last failed connection result, kept so a sign-in tap can start its resolution; null until
     * onConnectionFailed runs.
     */
    private ConnectionResult mConnectionResult;
    TextView skip_text;
    private static final int DIALOG_GET_GOOGLE_PLAY_SERVICES = 1;

    Tools tools = new Tools();
    private String auth_hash = "";
    /**
     * Set to 1 whenever LoginActivity is launched, and back to 0 when a returned intent's name
     * extra contains LOGINACTIVITY.
     */
    int login_activity = 0;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Set before downloadImage is executed below, since that task builds its URLs from this
        // field.
        site_name = getString(R.string.server_address);
        // The check keeps a later onCreate, such as after the activity is recreated, from
        // installing another handler over the first. The handler gets the crash folder that
        // uploadLogAsync later empties, and the log upload URL.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(Environment.getExternalStorageDirectory().getAbsolutePath() + "/dalvoza/error/",getString(R.string.server_address)+"/log/upload.php"));
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        startService(new Intent(this, DayImage.class));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ImageView img = (ImageView)  findViewById(R.id.generalImage);
        ViewGroup.LayoutParams p = img.getLayoutParams();
        // The image is sized to half the screen in each dimension; a 1080x1920 display gives
        // 540x960.
        p.width = metrics.widthPixels/2;
            p.height = metrics.heightPixels/2;
        img.setLayoutParams(p);
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Plus.API, Plus.PlusOptions.builder().addActivityTypes(MomentUtil.ACTIONS).build())
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        // Find the Sign In button and setup its click listener
        mSignInButton = (SignInButton) findViewById(R.id.sign_in_button);
        mSignInButton.setOnClickListener(this);
        // The client built above is disconnected and replaced by this one, which asks only for the
        // profile scope; every later connect, disconnect and isConnected call goes to the
        // replacement.
        mGoogleApiClient.disconnect();
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_PROFILE)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        final String ACTIVITY_NAME = "MainActivity";
        // Reports one screen view for this activity to the app tracker on each onCreate.
        Tracker t = ((DalvozaApp) getApplication()).getTracker(DalvozaApp.TrackerName.APP_TRACKER);
        t.setScreenName(ACTIVITY_NAME);
        t.send(new HitBuilders.AppViewBuilder().build());
        skip_text = (TextView) findViewById(R.id.skip);
        skip_text.setOnClickListener(this);
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        surfaceHolder = surfaceView.getHolder();
        // Registers this activity so that surfaceCreated attaches the camera preview once the
        // surface exists.
        surfaceHolder.addCallback(this);
        surfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        // On API 11 and later the default executor runs these three tasks one after another in
        // this order, so the table is created only after the log upload and the GIF download
        // finish.
        new uploadLogAsync().execute();
        new downloadImage().execute();
        new createBD().execute();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop so analytics sees when this activity becomes
        // visible and hidden.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }


    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }



    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // If Play services can fix the failure, its resolution activity is launched and its
        // outcome returns to onActivityResult under REQUEST_CODE_RESOLVE_ERR; a failed launch is
        // ignored.
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
            } catch (IntentSender.SendIntentException e) {

            }
        }
        // Stored even when there is no resolution, so a later sign-in tap can try it; onClick
        // falls back to connect() when that attempt throws.
        mConnectionResult = result;
    }
    @Override
    protected void onActivityResult(final int requestCode, final int responseCode, final Intent intent) {

        if (requestCode == REQUEST_CODE_SIGN_IN || requestCode == REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES
                || requestCode == REQUEST_CODE_RESOLVE_ERR) {
            // The connect runs only on RESULT_OK and only when the client is neither connected nor
            // connecting, so a repeated result does not start a second connection. The skip link
            // also uses REQUEST_CODE_SIGN_IN, so a RESULT_OK from LoginActivity reaches this
            // connect too.
            if (responseCode == RESULT_OK && !mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
                mGoogleApiClient.connect();
            }
        }
        // A null intent or a missing name extra throws here and the catch ignores it, so such
        // results only affect the connection step above.
        try {
            String Activity_name = intent.getStringExtra("name");
            // A result naming the gallery screen signs out and shows the sign-in button again.
            if(Activity_name.contains("MAIN_GALERY")) {
                mGoogleApiClient.disconnect();
                mSignInButton.setVisibility(View.VISIBLE);
            }
            if(Activity_name.contains("LOGINACTIVITY"))
                login_activity = 0;
        }catch(Exception ee){

        }

    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.sign_in_button) {
            // Disconnecting first means the connect below, or the one after a resolution, starts a
            // fresh connection instead of reusing a live one.
            mGoogleApiClient.disconnect();
            final int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            // Without usable Play services a dialog is requested and no connection is tried.
            if (available != ConnectionResult.SUCCESS) {
                showDialog(DIALOG_GET_GOOGLE_PLAY_SERVICES);
				return;
            }
            try {
                // mConnectionResult is null until onConnectionFailed has run; then this call
                // throws, and the catch connects directly, which reports back through onConnected
                // or onConnectionFailed.
                mConnectionResult.startResolutionForResult(this, REQUEST_CODE_SIGN_IN);
            } catch (Exception e) {
                mGoogleApiClient.connect();
            }
        }
        else {
            if(v.getId()  == R.id.skip){
                // The skip link opens LoginActivity directly, without signing in.
                final Intent i = new Intent(MainActivity.this, LoginActivity.class);
                login_activity = 1;
                startActivityForResult(i, REQUEST_CODE_SIGN_IN);
            }
        }
    }
    @Override
    public void onConnected(Bundle connectionHint) {
        // A successful connection goes straight to LoginActivity; its result returns under
        // REQUEST_CODE_SIGN_IN.
        final Intent i = new Intent(MainActivity.this, LoginActivity.class);
        login_activity = 1;
        startActivityForResult(i, REQUEST_CODE_SIGN_IN);
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onResult(People.LoadPeopleResult peopleData) {
    }




    SurfaceHolder surfaceHolder;
    SurfaceView surfaceView;
    Camera camera;
    /**
     * Chooses preview and picture sizes, stretches the surface view to the display size that Tools
     * reports, enables continuous-video focus where the camera lists it, and applies the
     * parameters. Any exception, including a null camera after a failed open, skips the whole
     * update, and the camera keeps its previous parameters.
     */
    public void setupCamera() {
        try {
            Camera.Parameters cameraParameters = camera.getParameters();

            // For supported sizes 1280x720, 960x540 and 640x480, 1280x720 is wider than 960 and is
            // skipped, so 960x540 is the 16:9 pick.
            Camera.Size previewSize = determineBestPreviewSize(cameraParameters);
            Camera.Size pictureSize = determineBestPictureSize(cameraParameters);

            cameraParameters.setPreviewSize(previewSize.width, previewSize.height);
            cameraParameters.setPictureSize(pictureSize.width, pictureSize.height);
            surfaceView.getLayoutParams().width = tools.getWidth(this);
            surfaceView.getLayoutParams().height = tools.getHeight(this);
            if (cameraParameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

            camera.setParameters(cameraParameters);
        }catch(Exception ee){

        }
    }

    private Camera.Size determineBestPreviewSize(Camera.Parameters parameters) {

        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

        return determineBestSize(sizes, PREVIEW_SIZE_MAX_WIDTH);
    }

    private Camera.Size determineBestPictureSize(Camera.Parameters parameters) {

        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        return determineBestSize(sizes, PICTURE_SIZE_MAX_WIDTH);
    }

    /**
     * Prefers the widest 16:9 size, then a 4:3 size, then the first listed size. Cameras list their
     * sizes in landscape, width over height. The ratio tests use integer division, so they are
     * approximate: 1280x720 gives 80 == 80, and 1285x725 also matches. An empty list makes
     * sizes.get(0) throw, and setupCamera swallows that.
     */
    protected Camera.Size determineBestSize(List<Camera.Size> sizes, int widthThreshold) {
        Camera.Size bestSize = null;
        for (Camera.Size currentSize : sizes) {
            boolean isDesiredRatio = (currentSize.height / 9) == (currentSize.width / 16);
            // Among matching sizes the widest wins, whatever the list order.
            boolean isBetterSize = (bestSize == null || currentSize.width > bestSize.width);
            boolean isInBounds = currentSize.width <= PICTURE_SIZE_MAX_WIDTH;

            if (isDesiredRatio && isInBounds && isBetterSize) {
                bestSize = currentSize;
            }
        }

        if (bestSize == null) {
            // Fall back to the first 4:3 size within bounds
            for (Camera.Size currentSize : sizes) {
                // 4:3 test; 640x480 gives 160 == 160.
                boolean isDesiredRatio = (currentSize.height / 3) == (currentSize.width / 4);
                boolean isBetterSize = (bestSize == null || currentSize.width > bestSize.width);
                boolean isInBounds = currentSize.width <= PICTURE_SIZE_MAX_WIDTH;

                if (isDesiredRatio && isInBounds && isBetterSize) {
                    bestSize = currentSize;
                    break;
                }
            }

            if (bestSize == null) {

                // No 16:9 or 4:3 size up to 960 wide: the camera's first listed size is used,
                // whatever its width.
                return sizes.get(0);
            }
        }

        return bestSize;
    }

    public void refreshCamera() {
        // With no surface yet there is nothing to restart, so the camera is left untouched.
        if (surfaceHolder.getSurface() == null) {
            // preview surface does not exist
            return;
        }
        // stop preview before making changes
        try {
            // Each step has its own catch, so a failing stop, for example when no preview is
            // running, still lets startPreview run.
            camera.stopPreview();
        } catch (Exception e) {
        }

        try {
            camera.startPreview();
        } catch (Exception e) {
        }
    }

    /**
     * Synchronized on the activity so two callers cannot interleave parameter changes and the
     * preview start. setupCamera runs before the preview starts, since the preview size has to be
     * set while the preview is stopped. Only IOException is caught here; a null camera throws a
     * NullPointerException to the caller.
     */
    private synchronized void startCameraPreview() {
        setupCamera();
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        try {
            // Any exception from starting the preview, including a null camera when onResume could
            // not open one, skips the calls below and is printed. Otherwise the display is set
            // again on the holder passed in, and the preview is started again.
            startCameraPreview();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Opens the first back-facing camera; if that fails, the field keeps its old value,
            // which is null on the first resume and after onPause.
            camera = Camera.open();
            // 90 degrees matches the portrait orientation set in onCreate.
            camera.setDisplayOrientation(90);
        }catch(Exception ee){

        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // The camera is relocked before it is released, and the field is cleared so the next
            // onResume starts from a fresh open.
            releaseMediaRecorder();
            if (camera != null) {
                camera.release();
            }
            camera = null;
        }catch(Exception ee){

        }
    }

    public void onClickStopRecord(View view) {
        // Disables the preview view, then restarts the camera preview through refreshCamera.
        surfaceView.setEnabled(false);
        refreshCamera();
    }

    /**
     * Unlocking lets a MediaRecorder take the camera; releaseMediaRecorder relocks it. Returns
     * true whether or not the unlock succeeded.
     */
    private boolean prepareVideoRecorder() {

        try {
            camera.unlock();
        }catch(Exception ee){

        }
        return true;
    }

    private void releaseMediaRecorder() {
        try {
            camera.lock();
        }catch(Exception ee){

        }
    }
    /**
     * Creates the OctoDB database in app-private storage if it is missing, and the OctoLocalVideo
     * table with a text VideoHashName column and an integer uploaded column. IF NOT EXISTS lets
     * the task run on every launch without error; any other failure is swallowed.
     */
    public class createBD extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {
            String TableName = "OctoLocalVideo";
            try{
                SQLiteDatabase myDB = openOrCreateDatabase("OctoDB",
                        MODE_PRIVATE, null);
                myDB.execSQL("CREATE TABLE IF NOT EXISTS "
                        + TableName
                        + " (VideoHashName VARCHAR, uploaded INT(3));");
                myDB.close();
            }catch(Exception ee){
            }
            return null;
        }

        protected void onPostExecute() {
        }
    }
    /**
     * Static, so it reads the server address from the static site_name. The downloads happen only
     * when the gif folder is not yet a directory, so they run again only if that folder is
     * removed. The returned ret is always the empty string.
     */
    public static class downloadImage extends AsyncTask<Void, Void, String> {
        sendRequest req_tools = new sendRequest();
        String ret = "";
        Tools t = new Tools();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(Void... params) {
            File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/dalvoza/gif");
            if (!f.isDirectory()) {
                f.mkdirs();
                t.checkSdcardFolders();
                // Pause in milliseconds between downloads.
                int time = 100;
                try {
                    // Each download has its own try, so a failure is printed and the next file is
                    // still fetched.
                    req_tools.downloadImage(site_name + "/img/download/f1.gif");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(time);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    req_tools.downloadImage(site_name + "/img/download/f2.gif");
                } catch (Exception e) {

                    e.printStackTrace();

                }
                try {
                    Thread.sleep(time);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    req_tools.downloadImage(site_name + "/img/download/f3.gif");

                } catch (Exception e) {

                    e.printStackTrace();

                }
                try {
                    Thread.sleep(time);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    req_tools.downloadImage(site_name + "/img/download/f4.gif");


                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(time);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    req_tools.downloadImage(site_name + "/img/download/f5.gif");

                } catch (Exception e) {

                    e.printStackTrace();

                }
                try {
                    Thread.sleep(time);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    // Unlike the five above, this file comes from a fixed host instead of
                    // site_name.
                    req_tools.downloadImage("http://www.gallery-host.example" + "/img/download/f6.gif");

                } catch (Exception e) {

                    e.printStackTrace();

                }
            }
            // Runs on every execution, whether or not the downloads ran, so the whole folder tree
            // is requested each time.
            t.checkSdcardFolders();
            return ret;
        }
        @Override
        protected void onPostExecute(final String result) {
        }
    }
    /**
     * Uploads every file in dalvoza/error, the folder given to CustomExceptionHandler, to the log
     * endpoint. Each file is deleted once uploadFile returns without throwing, whatever the
     * response. An exception stops the loop and leaves the remaining files for the next launch.
     * ret holds only the last response.
     */
    public class uploadLogAsync extends AsyncTask<Void, Void, String> {
        String ret = "";
        sendRequest tools = new sendRequest();
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            videoUploadClass upvideo = new videoUploadClass();
            File[] file_name = getFileNameFromErrorFolder();
            if (file_name != null) {
                try {
                    for (File f : file_name) {
                        // The third argument is passed empty for every log file.
                        ret = upvideo.uploadFile(getString(R.string.server_address) + "/log/upload.php", f.getPath(), "");
                        f.delete();
                    }
                } catch (Exception e) {
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(final String result) {
            Log.d("sss", "");
        }
        /**
         * Returns null when the dalvoza folder is missing. listFiles also returns null when the
         * error folder is missing or unreadable.
         */
        private File[] getFileNameFromErrorFolder() {
            File f = new File(Environment.getExternalStorageDirectory() + "/dalvoza");
            if (f.isDirectory()) {
                try {
                    String ImagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/dalvoza/error/";
                    File mDirectory = new File(ImagePath);
                    return mDirectory.listFiles();
                } catch (Exception ee) {

                }
            }
            return null;
        }
    }
}
