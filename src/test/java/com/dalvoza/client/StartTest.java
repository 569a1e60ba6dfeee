/*
 * Covers the start screen (MainActivity) and the login screen under Robolectric. The tests check
 * what a launch creates and starts, the crash handler it installs, the camera preview size and
 * location helpers, and the paths from sign-in, skip and login to the gallery. Clicks and launches
 * start background work, which is checked only after finishTasks, so assertions made before that
 * point see nothing started yet. The login tests type into the form, click, and then read the next
 * started activity, the activity's result or the latest alert dialog.
 */
package com.dalvoza.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.dalvoza.client.galery.mainGalery;
import com.dalvoza.client.registration.LoginActivity;
import com.dalvoza.client.services.DayImage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 1 to 5: the start screen, its start-up tasks, the crash log, sign-in, skip and login. */
public class StartTest extends AppTest {

    @Test
    public void startScreenMakesFoldersTableAndStartsDayImage() throws Exception {
        MainActivity main = launch();
        assertEquals(View.VISIBLE, main.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.skip).getVisibility());
        // laid out for a 1080x1920 phone
        assertEquals(540, main.findViewById(R.id.generalImage).getLayoutParams().width);
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(DayImage.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        for (String folder : new String[]{"error", "gif", "video", "temp", "other"}) {
            assertTrue(folder, sd("dalvoza/" + folder).isDirectory());
        }
        // Opens the same private database the app uses and looks the table up in sqlite_master, so
        // the count is 1 only if the launch created it.
        SQLiteDatabase db = main.openOrCreateDatabase("OctoDB", Activity.MODE_PRIVATE, null);
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE name = ?", new String[]{"OctoLocalVideo"});
        assertEquals(1, c.getCount());
        c.close();
        db.close();
    }

    @Test
    public void firstLaunchFetchesGifsAndSendsCrashLogs() throws Exception {
        // Puts five files, f1 to f5, on the server; a first launch must download all five into the
        // gif folder with their contents unchanged.
        for (int i = 1; i <= 5; i++) {
            serverFile("img/download/f" + i + ".gif", "gif " + i);
        }
        sd("dalvoza/error").mkdirs();
        // A stack trace left in the error folder by an earlier crash; the launch must copy it
        // under data/log and delete the local copy.
        Files.write(sd("dalvoza/error/1.stacktrace").toPath(), "trace".getBytes());
        launch();
        for (int i = 1; i <= 5; i++) {
            assertEquals("gif " + i, new String(Files.readAllBytes(sd("dalvoza/gif/f" + i + ".gif").toPath())));
        }
        assertEquals("trace", new String(Files.readAllBytes(new File(data, "log/1.stacktrace").toPath())));
        assertFalse(sd("dalvoza/error/1.stacktrace").exists());
    }

    @Test
    public void laterLaunchFetchesNothing() throws Exception {
        // An existing gif folder is what marks a later launch here: with the folder present, even
        // a file that is available on the server is not downloaded.
        sd("dalvoza/gif").mkdirs();
        serverFile("img/download/f1.gif", "gif 1");
        launch();
        assertFalse(sd("dalvoza/gif/f1.gif").exists());
    }

    @Test
    public void crashTraceIsWrittenAndHandedOn() throws Exception {
        List<Throwable> before = new ArrayList<>();
        // This handler is set before launch, so the handler that the launch installs finds it as
        // the previous one and passes the throwable on to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> before.add(e));
        launch();
        RuntimeException crash = new RuntimeException("boom");
        // Calls the app's handler directly instead of crashing a thread. The handler has to write
        // exactly one trace file containing the message and then hand the same exception on to the
        // earlier handler.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        File[] traces = sd("dalvoza/error").listFiles();
        assertEquals(1, traces.length);
        assertTrue(new String(Files.readAllBytes(traces[0].toPath())).contains("boom"));
        assertEquals(crash, before.get(0));
    }

    @Test
    public void signInAndSkipOpenLogin() throws Exception {
        MainActivity main = launch();
        main.findViewById(R.id.sign_in_button).performClick();
        // The sign-in click opens nothing at once; the login screen appears only after the
        // background sign-in work finishes.
        assertNull(shadowOf(main).getNextStartedActivity());
        finishTasks();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.skip).performClick();
        // Skip opens the login screen straight away, without waiting for background work.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** A resolution that Play services asked for comes back under its own request code. */
    @Test
    public void resolvedSignInConnectsAndOpensLogin() throws Exception {
        MainActivity main = launch();
        // With RESULT_OK the activity connects again, and once that work finishes the login screen
        // opens, just as it does after a sign-in click.
        main.onActivityResult(9000, Activity.RESULT_OK, null);
        finishTasks();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Cameras list their sizes in landscape: the widest 16:9 size within 960, else a 4:3 one. */
    @Test
    public void previewSizeIsChosenFromLandscapeSizes() throws Exception {
        MainActivity main = launch();
        Camera camera = main.camera;
        // The first list holds three 16:9 sizes. 1920 and 1280 are wider than the 960 limit, so
        // 960x540 is chosen over the 4:3 640x480.
        assertEquals(960, main.determineBestSize(Arrays.asList(camera.new Size(1920, 1080),
                camera.new Size(1280, 720), camera.new Size(960, 540), camera.new Size(640, 480)), 960).width);
        // No size here is 16:9: 1280x960 is 4:3 but too wide, and 352x288 is 11:9, so the 4:3
        // 640x480 is the answer.
        assertEquals(640, main.determineBestSize(Arrays.asList(camera.new Size(1280, 960),
                camera.new Size(640, 480), camera.new Size(352, 288)), 960).width);
    }

    @Test
    public void locationTakesTheMoreAccurateFix() {
        Application app = RuntimeEnvironment.getApplication();
        // Without the fine location permission, the last known fixes cannot be read.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setAltitude(120);
        gps.setAccuracy(5);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        // Only GPS is enabled, so the altitude of its fix comes back as a string: 120 gives
        // "120.0".
        assertEquals("120.0", Tools.getLocation(app));
        Location net = new Location(LocationManager.NETWORK_PROVIDER);
        net.setAltitude(80);
        net.setAccuracy(50);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, net);
        // Both providers now have a fix, and the GPS one wins because its accuracy radius of 5 m
        // is smaller than the network's 50 m.
        assertEquals("120.0", Tools.getLocation(app));
    }

    @Test
    public void galleryExitShowsSignInAgain() throws Exception {
        MainActivity main = launch();
        View signIn = main.findViewById(R.id.sign_in_button);
        // The button is hidden first, so the later check shows that the result made it visible
        // again.
        signIn.setVisibility(View.INVISIBLE);
        main.findViewById(R.id.skip).performClick();
        Intent login = shadowOf(main).getNextStartedActivity();
        // the gallery, started from the login screen, hands its result on to MainActivity
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("name", "MAIN_GALERY"));
        // A gallery result named MAIN_GALERY signs the user out, which brings the sign-in button
        // back once the work finishes.
        finishTasks();
        assertEquals(View.VISIBLE, signIn.getVisibility());
        // the connect that RESULT_OK asked for was dropped by the sign-out
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Builds a fresh login screen, fills in both fields, presses login and waits for the
     * background check, so callers can read the outcome directly.
     */
    private LoginActivity logIn(String nickname, String password) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_nickname)).setText(nickname);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        ((Button) login.findViewById(R.id.login_button)).performClick();
        finishTasks();
        return login;
    }

    @Test
    public void loginOpensGalleryWithHashAndName() throws Exception {
        // With bob() called first, the nickname bob and password secret12 must be accepted, and
        // the gallery must be given tok1 as its hash.
        bob();
        LoginActivity login = logIn("bob", "secret12");
        Intent gallery = shadowOf(login).getNextStartedActivity();
        assertEquals(mainGalery.class.getName(), gallery.getComponent().getClassName());
        assertEquals("tok1", gallery.getStringExtra("hash"));
        assertEquals("bob", gallery.getStringExtra("realname"));
        // FORWARD_RESULT passes the gallery's result back to whatever started the login screen,
        // which finishes right after starting the gallery.
        assertTrue((gallery.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(login.isFinishing());
    }

    @Test
    public void newNicknameRegisters() throws Exception {
        // No account is set up first, so the unknown nickname is registered and the gallery opens
        // for it.
        Intent gallery = shadowOf(logIn("carol", "pass1234")).getNextStartedActivity();
        assertEquals("carol", gallery.getStringExtra("realname"));
        // users.txt must hold the new entry as nickname, password and issued token, separated by
        // tabs.
        assertTrue(new String(Files.readAllBytes(new File(data, "users.txt").toPath()))
                .contains("carol\tpass1234\t" + gallery.getStringExtra("hash")));
    }

    @Test
    public void wrongPasswordAndBlankFieldAlert() throws Exception {
        bob();
        LoginActivity login = logIn("bob", "wrong");
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(login.getString(R.string.login_fail), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // A password of a single space counts as blank and gets the empty-field alert, not the
        // failed-login one.
        login = logIn("bob", " ");
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(login.getString(R.string.login_empty), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void loginBackReturnsCanceled() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        assertEquals("LOGINACTIVITY", shadowOf(login).getResultIntent().getStringExtra("name"));
        assertTrue(login.isFinishing());
    }
}
