/*
 * Shows the images of one video as a selectable grid, uploads the marked ones, then asks the
 * server to build a GIF and sends the video's tags. onCreate reads the intent, sets the static
 * ImageAdapter fields before attaching the adapter, and records the video name in a local SQLite
 * table. The long-press and tap listeners share sel_pos and flag_on_press with the send menu item,
 * which hands the work to uploadAsync on a background thread. task_runed keeps a second send from
 * starting while one runs. The temp folder is emptied on Up, on destroy and after a send that
 * succeeds.
 */
package com.dalvoza.client.galery;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalvoza.client.DalvozaApp;
import com.dalvoza.client.R;
import com.dalvoza.client.Tools;
import com.dalvoza.client.camera.sendRequest;
import com.dalvoza.client.camera.videoUploadClass;
import com.dalvoza.client.services.notif;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class gif_choose extends Activity {
    /**
     * Selection state per grid position: 1 means marked, 0 means not. It has a slot for each of
     * the up to 150 frames that Tools.getImagesPath saves.
     */
    int[] sel_pos = new int[150];
    /**
     * Set by a long press so the tap that follows it opens no preview.
     */
    boolean flag_on_press = false;
    Tools tools2 = new Tools();
    /**
     * True from the start of uploadAsync until onPostExecute, on both its success and error paths.
     */
    boolean task_runed = false;
    boolean selected = false;
    ImageAdapter im;
    GridView gridview;
    private String auth_hash = "";
    private String video_comm = "";
    private String video_path = "";
    /**
     * Seven tag values, kept as strings, sent to the server as sw0 to sw6.
     */
    private String[] tags = new String[7];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_2);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setTheme(android.R.style.Theme_DeviceDefault_Light);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        gridview = (GridView) findViewById(R.id.gridview);

        Intent intent = getIntent();
        // The same path goes to the static ImageAdapter.file_path, so it must be set before the
        // adapter is created below.
        video_path = ImageAdapter.file_path = intent.getStringExtra("video_path");
        String parent = intent.getStringExtra("player");
        video_comm = intent.getStringExtra("video_comm");
        for (int i = 0; i < 7; i++) {
            // getIntExtra defaults to 0, so a missing tag is sent as "0".
            tags[i] = intent.getIntExtra("sw" + i, 0) + "";
        }
        // Rotation is off only when the caller's "player" extra contains "PlayerActivity". A null
        // or any other value turns it on.
        if (parent != null) {
            if (parent.contains("PlayerActivity")) {
                ImageAdapter.rotate = false;
            } else {
                ImageAdapter.rotate = true;
            }
        } else
            ImageAdapter.rotate = true;
        // Sent as auth_token with every request. It is null when the extra is missing.
        auth_hash = intent.getStringExtra("hash");

        gridview.setAdapter(new ImageAdapter(this));

        gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                flag_on_press = true;
                // Long press toggles the slot and swaps the cell border to match.
                if (sel_pos[position] == 1) {
                    v.setBackgroundResource(R.layout.border_off);
                    sel_pos[position] = 0;
                } else {
                    v.setBackgroundResource(R.layout.border);
                    sel_pos[position] = 1;
                }
                // Returning false leaves the event unconsumed, so onItemClick can fire as well.
                // flag_on_press swallows that tap.
                return false;
            }
        });
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (flag_on_press)
                    flag_on_press = false;
                else {
                    Intent intent = new Intent(gif_choose.this, imageViewActivity.class);
                    // The frame path is the temp dir, plus the first 13 chars of the video name
                    // with its folder stripped, plus "_" and the position. For example,
                    // "…/dalvoza/video/1234567890123.mp4" at position 4 gives
                    // "…/dalvoza/temp/1234567890123_4.jpg".
                    intent.putExtra("image_preview", Environment.getExternalStorageDirectory().getAbsolutePath() + "/dalvoza/temp/" + video_path.replace(Environment.getExternalStorageDirectory().getAbsolutePath() + "/dalvoza/video/", "").substring(0, 13) + "_" + position + ".jpg");
                    intent.putExtra("class", "gif_choose");
                    startActivity(intent);
                }
            }
        });
        // Reports this screen as "GIFChoose" to the app tracker.
        String ACTIVITY_NAME = "GIFChoose";
        Tracker t = ((DalvozaApp) this.getApplication()).getTracker(DalvozaApp.TrackerName.APP_TRACKER);
        t.setScreenName(ACTIVITY_NAME);
        t.send(new HitBuilders.AppViewBuilder().build());
        // Stores the first 13 characters of the file name with its folder removed. A name shorter
        // than that makes substring throw and ends onCreate.
        writeToDBForUpload(video_path.replace(Environment.getExternalStorageDirectory().getAbsolutePath() + "/dalvoza/video/", "").substring(0, 13));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop so the analytics session follows what is
        // visible.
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
        getMenuInflater().inflate(R.menu.gif_choose_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_send:
                // Stops at the first marked slot. Only whether any slot is marked matters here.
                for (int i = 0; i < sel_pos.length; i++)
                    if (sel_pos[i] == 1) {
                        selected = true;
                        break;
                    }
                // With nothing marked, a warning is shown and ret stays false.
                if (!selected) {
                    tools2.Alert(gif_choose.this, getString(R.string.warning), getString(R.string.select_get_one));
                    break;
                }
                // A press during a running upload is consumed but starts nothing.
                if (task_runed)
                    ret = true;
                else {
                    task_runed = true;
                    new uploadAsync().execute();
                    ret = true;
                }
                break;
            case android.R.id.home:
                // Up discards the extracted images before closing.
                removeFromFolder();
                finish();
                ret = true;
                break;
            // Consumed with no action.
            case R.id.action_upload:
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the temp images again whenever the activity is destroyed, including after
        // finish().
        removeFromFolder();
    }

    /**
     * Deletes each entry of the temp folder and returns 0, or -1 if a delete throws. File.delete
     * reports failure by returning false, which leaves ret at 0. The outer catch absorbs any other
     * error, such as a missing folder whose listing is null.
     */
    private int removeFromFolder() {
        int ret = 0;
        try {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/dalvoza/temp/";
            File f = new File(path);
            File file[] = f.listFiles();
            for (File aFile : file) {
                try {
                    aFile.delete();
                } catch (Exception e) {
                    ret = -1;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Opens or creates the private OctoDB database and inserts the trimmed name with uploaded set
     * to 0. The name is bound as a parameter, and the table must already exist.
     */
    private void writeToDBForUpload(final String videoHashName) {
        SQLiteDatabase myDB;
        String TableName = "OctoLocalVideo";
        myDB = openOrCreateDatabase("OctoDB", MODE_PRIVATE, null);

        myDB.execSQL("INSERT INTO " + TableName + " (VideoHashName, uploaded) " +
                "VALUES (?, 0);", new Object[]{videoHashName.trim()});

        myDB.close();
    }

    /**
     * Runs the uploads off the UI thread. A null result means a frame upload failed. Anything else
     * leads to cleanup and finishing.
     */
    public class uploadAsync extends AsyncTask<Void, Void, String> {
        String ret = "";
        sendRequest tools = new sendRequest();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            // One uploader serves every selected frame.
            videoUploadClass upvideo = new videoUploadClass();
            // Frames are matched to sel_pos by their frame index, the order of this listing.
            String[] files = getFileFromFolder();
            for (int ii = 0; ii < files.length; ii++) {
                try {
                    if (sel_pos[ii] == 1) {
                        // ret is overwritten by the later requests.
                        ret = upvideo.uploadFile(getString(R.string.server_address) + "/android/upload_i.php", Environment.getExternalStorageDirectory().getAbsolutePath() + "/dalvoza/temp/" + files[ii], auth_hash);
                    }
                } catch (Exception e) {
                    // A frame that did not go up stops the send; the frames stay for another try.
                    return null;
                }
            }
            // Three key and value rows: token, video name and comment.
            String[][] postData = new String[3][2];

            postData[0][0] = "auth_token";

            postData[0][1] = auth_hash;

            postData[1][0] = "file_name";

            // The first sorted name is the _0 frame, so its first 13 characters repeat the video
            // name.
            postData[1][1] = files[0].substring(0, 13);

            postData[2][0] = "video_comm";

            postData[2][1] = video_comm;

            // The GIF request is tried twice. If both fail, the trace is printed and ret keeps the
            // last frame upload's response, so the task still counts as a success.
            try {
                ret = tools.sendGetRequest(getString(R.string.server_address) + "/android/create_gif.php", postData, 3);
            } catch (Exception e) {
                try {
                    ret = tools.sendGetRequest(getString(R.string.server_address) + "/android/create_gif.php", postData, 3);
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }

            /* отправка тэгов*/
            // Nine rows: auth_token, file_name, then sw0..sw6.
            postData = new String[9][2];
            postData[0][0] = "auth_token";
            postData[0][1] = auth_hash;
            postData[1][0] = "file_name";
            postData[1][1] = files[0].substring(0, 13);
            // Rows 2 to 8 hold sw0 to sw6 in order.
            for (int i = 0; i < 7; i++) {
                postData[2 + i][0] = "sw" + i;
                postData[2 + i][1] = tags[i];
            }
            // A failed tag request is ignored, and ret keeps the create_gif response.
            try {
                ret = tools.sendPostRequest(getString(R.string.server_address) + "/android/tags.php", postData, 9);
            } catch (Exception ignore) {
            }
            return ret;
        }

        @Override
        protected void onPostExecute(String result) {
            // On failure the send is enabled again and the temp images stay, so the user can
            // retry.
            if (result == null) {
                task_runed = false;
                tools2.Alert(gif_choose.this, getString(R.string.error), getString(R.string.no_connection));
                return;
            }
            // Success: the images go before the notif service is told to prepare.
            removeFromFolder();
            task_runed = false;
            Intent intent2 = new Intent(gif_choose.this, notif.class);
            // Starts the service with action "start_prepare", then calls stopService right away on
            // the same intent.
            startService(intent2.putExtra("action", "start_prepare"));
            stopService(intent2);
            finish();
        }

        /**
         * Inside the task this shadows the activity's method. It has no outer catch, so an error
         * from the listing reaches onPostExecute.
         */
        private int removeFromFolder() {
            int ret = 0;
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/dalvoza/temp/";
            File f = new File(path);
            File file[] = f.listFiles();
            for (File aFile : file) {
                try {
                    aFile.delete();
                } catch (Exception e) {
                    ret = -1;
                    break;
                }
            }
            return ret;
        }

        /**
         * Returns the temp file names in frame index order: <name>_0.jpg, <name>_1.jpg, ...
         */
        private String[] getFileFromFolder() {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/dalvoza/temp/";
            File f = new File(path);
            File file[] = f.listFiles();
            // One entry per file in the folder, subfolders included, in the unspecified listFiles
            // order until sorted.
            String s[] = new String[file.length];
            for (int i = 0; i < file.length; i++) {
                s[i] = file[i].getName();
            }
            // A longer index is a larger one, so length then name gives index order.
            Arrays.sort(s, Comparator.comparing(String::length).thenComparing(Comparator.naturalOrder()));
            return s;
        }
    }
}
