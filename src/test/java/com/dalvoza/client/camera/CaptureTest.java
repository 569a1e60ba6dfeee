/*
 * Exercises the recording screen, captureVideo, opened from the gallery's capture menu, and the
 * upload of recorded clips that the gallery runs when it comes back to the foreground. The
 * recording tests read the shadow media recorder's state, the round button's label, the progress
 * bar and the next button. The bar's timer task is either run by hand or left to run in real time.
 * The upload tests put a clip file and a pending OctoLocalVideo row in place, open the gallery,
 * and check the files on both sides, the rows left behind and the notif service the gallery
 * starts.
 */
package com.dalvoza.client.camera;

import static com.dalvoza.client.GalleryTest.nextStarted;
import static com.dalvoza.client.GalleryTest.openGallery;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.dalvoza.client.AppTest;
import com.dalvoza.client.GalleryTest;
import com.dalvoza.client.MainActivity;
import com.dalvoza.client.R;
import com.dalvoza.client.galery.mainGalery;
import com.dalvoza.client.services.notif;
import com.dalvoza.client.settings.VideoSettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Jobs 16, 7 and 22: recording a clip, its upload when the gallery comes back, and the notice. */
public class CaptureTest extends AppTest {

    /**
     * Opens bob's gallery, picks the capture menu item, and builds the recording screen from the
     * intent the gallery started, so the screen carries that gallery's extras, such as the tok1
     * hash.
     */
    private captureVideo capture() throws Exception {
        mainGalery gallery = GalleryTest.gallery("bob");
        shadowOf((Activity) gallery).clickMenuItem(R.id.action_capture);
        return Robolectric.buildActivity(captureVideo.class, nextStarted()).setup().get();
    }

    @Test
    public void startStopAndNext() throws Exception {
        captureVideo capture = capture();
        Button round = capture.findViewById(R.id.start_stop_btn);
        Button next = capture.findViewById(R.id.next_btn);
        // The next button stays hidden until a recording has stopped.
        assertEquals(View.INVISIBLE, next.getVisibility());
        round.performClick();
        assertEquals(capture.getString(R.string.stop), round.getText().toString());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(capture.mediaRecorder).getState());
        // The output file goes into the video folder under a 13-character alphanumeric name ending
        // in .mp4.
        assertTrue(shadowOf(capture.mediaRecorder).getOutputPath().matches(sd("dalvoza/video") + "/[a-zA-Z0-9]{13}\\.mp4"));
        round.performClick();
        assertEquals(capture.getString(R.string.start), round.getText().toString());
        // Stopping clears the recorder field, so a null recorder means that no recording is
        // running.
        assertNull(capture.mediaRecorder);
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        Intent settings = nextStarted();
        assertEquals(VideoSettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The settings screen gets the path of the file just recorded, along with the gallery's
        // hash.
        assertEquals(capture.videoFile, settings.getStringExtra("video_path"));
        assertEquals("tok1", settings.getStringExtra("hash"));
    }

    /** A second recording within one visit runs its bar from 0 again. */
    @Test
    public void secondRecordingStartsTheBarAgain() throws Exception {
        captureVideo capture = capture();
        Button round = capture.findViewById(R.id.start_stop_btn);
        ProgressBar bar = capture.findViewById(R.id.videoProgressBar);
        round.performClick();
        // Three ticks of the bar's timer task during the first recording.
        for (int tick = 0; tick < 3; tick++) {
            capture.myTimerTask.run();
        }
        // Stop the first recording, then start a second one.
        round.performClick();
        round.performClick();
        capture.myTimerTask.run();
        // A single tick after the restart leaves the bar at 7; had the first recording's three
        // ticks carried over, it would be higher.
        assertEquals(7, bar.getProgress());
    }

    /** The camera is held by another app: camera_busy, and the round button records nothing. */
    @Test
    public void withoutTheCameraNothingRecords() throws Exception {
        captureVideo capture = capture();
        capture.camera = null;
        // With no camera held, creating the surface shows the camera_busy alert.
        capture.surfaceCreated(capture.surfaceHolder);
        assertEquals(capture.getString(R.string.camera_busy), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        Button round = capture.findViewById(R.id.start_stop_btn);
        round.performClick();
        // The click starts nothing: the label stays at start and no timer is created.
        assertEquals(capture.getString(R.string.start), round.getText().toString());
        assertNull(capture.timer);
        round.performClick();
        // A second click does not count as a stop, so the next button stays hidden.
        assertEquals(View.INVISIBLE, capture.findViewById(R.id.next_btn).getVisibility());
    }

    @Test
    public void theBarStopsTheRecordingAtFourteenSeconds() throws Exception {
        captureVideo capture = capture();
        Button round = capture.findViewById(R.id.start_stop_btn);
        ProgressBar bar = capture.findViewById(R.id.videoProgressBar);
        round.performClick();
        // The timer runs in real time here, so the test sleeps 11 seconds and then waits for a
        // value of at least 77, about 7 per second, while the label still reads stop.
        Thread.sleep(11000);
        waitFor(() -> bar.getProgress() >= 77);
        assertEquals(capture.getString(R.string.stop), round.getText().toString());
        // Once the bar reaches 100 the screen stops on its own: the recorder is cleared, the label
        // goes back to start and the next button is shown.
        waitFor(() -> bar.getProgress() == 100);
        assertNull(capture.mediaRecorder);
        assertEquals(capture.getString(R.string.start), round.getText().toString());
        assertEquals(View.VISIBLE, capture.findViewById(R.id.next_btn).getVisibility());
    }

    /** The start screen, and a recorded clip with its pending row; the table is returned. */
    private SQLiteDatabase pendingClip(String name) throws Exception {
        MainActivity main = launch();
        // Clears the services started so far, such as the day image started by launch, so that
        // later next-started-service checks see only what the gallery starts.
        shadowOf(main).clearStartedServices();
        // A real clip from the test resources; the upload test compares it with the rotated copy
        // the server produces.
        try (InputStream in = getClass().getResourceAsStream("/clip.mp4")) {
            Files.copy(in, sd("dalvoza/video/" + name + ".mp4").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        SQLiteDatabase db = main.openOrCreateDatabase("OctoDB", Activity.MODE_PRIVATE, null);
        // uploaded = 0 marks the row as pending; the launch above has already created the table.
        db.execSQL("INSERT INTO OctoLocalVideo (VideoHashName, uploaded) VALUES (?, 0)", new Object[]{name});
        return db;
    }

    /**
     * Counts every row in OctoLocalVideo, pending or not.
     */
    private static int rows(SQLiteDatabase db) {
        Cursor rows = db.rawQuery("SELECT * FROM OctoLocalVideo", null);
        int count = rows.getCount();
        rows.close();
        return count;
    }

    @Test
    public void pendingClipIsUploadedWhenTheGalleryResumes() throws Exception {
        bob();
        String name = "abcdefghijklm";
        // The gif named after this clip, which the gallery downloads after the upload.
        serverFile("gifs/" + name + ".gif", "the gif");
        SQLiteDatabase db = pendingClip(name);
        File clip = sd("dalvoza/video/" + name + ".mp4");
        byte[] recorded = Files.readAllBytes(clip.toPath());

        // The pass has finished by the time the gallery is returned: the server holds the
        // recording unchanged under the clip's name.
        mainGalery gallery = openGallery("bob");
        assertArrayEquals(recorded, Files.readAllBytes(new File(data, "android/uploads/" + name + ".mp4").toPath()));
        // The server also holds a rotated copy under name_rotate.mp4; it differs in length from
        // the recording and has replaced the local clip.
        byte[] upright = Files.readAllBytes(new File(data, "android/uploads/" + name + "_rotate.mp4").toPath());
        assertFalse(recorded.length == upright.length);
        assertArrayEquals(upright, Files.readAllBytes(clip.toPath()));
        assertEquals("the gif", new String(Files.readAllBytes(sd("dalvoza/gif/" + name + ".gif").toPath())));
        // A clip that went up loses its row.
        assertEquals(0, rows(db));

        // The pass ends by starting the notif service. Running the service with that intent posts
        // the ready notice under 111, and tapping the notice opens the gallery.
        Intent done = shadowOf((Activity) gallery).getNextStartedService();
        assertEquals(notif.class.getName(), done.getComponent().getClassName());
        Robolectric.buildService(notif.class, done).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) gallery.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification ready = shadowOf(nm).getNotification(111);
        assertEquals(gallery.getString(R.string.gif_video_prepared), ready.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(mainGalery.class.getName(), shadowOf(ready.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** A resume while a pass runs starts no second pass over the same clip. */
    @Test
    public void resumeDuringAnUploadSendsTheClipOnce() throws Exception {
        bob();
        pendingClip("abcdefghijklm");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), mainGalery.class)
                .putExtra("hash", "tok1").putExtra("realname", "bob");
        // setup resumes once, and the following pause and resume give a second resume while the
        // first pass may still be running.
        mainGalery gallery = Robolectric.buildActivity(mainGalery.class, open).setup().pause().resume().get();
        finishTasks();
        assertNotNull(shadowOf((Activity) gallery).getNextStartedService());
        // Only one notif start: a second pass over the clip would have started another.
        assertNull(shadowOf((Activity) gallery).getNextStartedService());
    }

    /** Clips that don't go up (unknown token, file gone) keep their rows and get no notice. */
    @Test
    public void failedUploadKeepsThePendingRow() throws Exception {
        SQLiteDatabase db = pendingClip("abcdefghijklm");
        // A second pending row whose clip file does not exist.
        db.execSQL("INSERT INTO OctoLocalVideo (VideoHashName, uploaded) VALUES (?, 0)", new Object[]{"nofileforthis"});
        // bob() is not called, so the token the gallery uses is unknown to the server.
        mainGalery gallery = openGallery("bob");
        assertEquals(2, rows(db));
        assertNull(shadowOf((Activity) gallery).getNextStartedService());
    }
}
