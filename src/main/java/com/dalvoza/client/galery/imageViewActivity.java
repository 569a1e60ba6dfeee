/*
 * Shows one image, given as a file path in the "image_preview" extra, and lets the user delete
 * that file from the action bar. The screen is reported to the app tracker, and analytics sessions
 * follow onStart and onStop. The Google API, people-result and click callbacks it implements have
 * empty bodies. getRealPathFromURI turns a MediaStore content URI into its file path.
 */
package com.dalvoza.client.galery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.People;
import com.dalvoza.client.DalvozaApp;
import com.dalvoza.client.R;
import com.dalvoza.client.Tools;

import java.io.File;

public class imageViewActivity extends Activity implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<People.LoadPeopleResult> {
    /**
     * Parsed from a bare file path, so toString gives that path back for the delete.
     */
    Uri image;
    Tools tools = new Tools();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        setTitle(getString(R.string.dalvoza_image));
        Intent intent = getIntent();
        ImageView imview = (ImageView) findViewById(R.id.image_view);
        // Has no scheme, so setImageURI reads it as a local file path.
        image = Uri.parse(intent.getStringExtra("image_preview"));
        imview.setImageURI(image);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        String ACTIVITY_NAME = "ImageView";
        Tracker t = ((DalvozaApp) this.getApplication()).getTracker(DalvozaApp.TrackerName.APP_TRACKER);
        t.setScreenName(ACTIVITY_NAME);
        t.send(new HitBuilders.AppViewBuilder().build());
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_image_view, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_trash:
                File f = new File(image.toString());
                f.delete();
                // Success is judged by the file no longer existing rather than by delete's return
                // value. After a removal the activity closes. Otherwise it stays and shows an
                // error toast.
                if (!f.exists()) {
                    tools.Toast(this, getString(R.string.removed));
                    finish();
                } else
                    tools.Toast(this, getString(R.string.our_trouble));
                break;
            // Upload and send are consumed with no action. ret stays true for them.
            case R.id.action_upload:
                break;
            case R.id.action_send:
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Reads the DATA column of the first row the query returns. getColumnIndexOrThrow throws if
     * the provider lacks that column. The finally block closes the cursor on both the normal and
     * the exception path.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Empty body, as are the callbacks below.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onResult(People.LoadPeopleResult loadPeopleResult) {

    }
}
