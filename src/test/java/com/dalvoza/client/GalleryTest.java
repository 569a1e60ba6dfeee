/*
 * Drives mainGalery the way LoginActivity opens it, with the hash and realname extras. It checks
 * the tabs, the action-bar items, the double-press exit and the settings screen. Menu clicks go
 * through Robolectric's shadows, and the activities they would open are read back with nextStarted
 * instead of running. The settings tests follow the path from UserSettingsActivity's validation to
 * the upload the gallery makes when the settings screen returns.
 */
package com.dalvoza.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.TabWidget;

import com.dalvoza.client.camera.captureVideo;
import com.dalvoza.client.galery.mainGalery;
import com.dalvoza.client.galery.tab_1_Activity;
import com.dalvoza.client.settings.UserSettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import server.AppServer;

/** Jobs 6 and 8: the gallery, its tabs, its action bar and the user's settings. */
public class GalleryTest extends AppTest {

    /** The gallery as the login screen opens it, after the start screen. */
    public static mainGalery gallery(String realname) throws InterruptedException {
        // Runs the start screen and its tasks first, so the gallery opens in the state the app
        // reaches after start-up. The returned MainActivity is not used further.
        launch();
        return openGallery(realname);
    }

    public static mainGalery openGallery(String realname) throws InterruptedException {
        // The same two extras that LoginActivity passes. Token tok1 matches the user that bob
        // writes to the server's store.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), mainGalery.class)
                .putExtra("hash", "tok1").putExtra("realname", realname);
        mainGalery gallery = Robolectric.buildActivity(mainGalery.class, intent).setup().get();
        finishTasks();
        return gallery;
    }

    /**
     * Returns the oldest started intent not yet taken, or null when nothing was started. The tests
     * rely on that null to show that a menu item opened nothing.
     */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void galleryHasFourColouredTabs() throws Exception {
        // The title is the realname extra. Tab 0 starts selected and shows 0xFF33B5E5, while tab 1
        // shows 0xFFFFBB33. After the switch, tab 1 takes 0xFF33B5E5 and tab 0 shows 0xFF99CC00,
        // so the selected colour moves with the selection.
        mainGalery gallery = gallery("bob");
        assertEquals("bob", gallery.getTitle().toString());
        TabWidget tabs = gallery.getTabHost().getTabWidget();
        assertEquals(4, tabs.getTabCount());
        assertEquals(0xFF33B5E5, ((ColorDrawable) tabs.getChildAt(0).getBackground()).getColor());
        assertEquals(0xFFFFBB33, ((ColorDrawable) tabs.getChildAt(1).getBackground()).getColor());
        assertTrue(gallery.getLocalActivityManager().getCurrentActivity() instanceof tab_1_Activity);
        gallery.getTabHost().setCurrentTab(1);
        assertEquals(0xFF99CC00, ((ColorDrawable) tabs.getChildAt(0).getBackground()).getColor());
        assertEquals(0xFF33B5E5, ((ColorDrawable) tabs.getChildAt(1).getBackground()).getColor());
    }

    @Test
    public void registeredUserCapturesAndSetsUp() throws Exception {
        mainGalery gallery = gallery("bob");
        // The capture item starts captureVideo with the token, and the settings item starts
        // UserSettingsActivity.
        shadowOf((Activity) gallery).clickMenuItem(R.id.action_capture);
        Intent capture = nextStarted();
        assertEquals(captureVideo.class.getName(), capture.getComponent().getClassName());
        assertEquals("tok1", capture.getStringExtra("hash"));
        shadowOf((Activity) gallery).clickMenuItem(R.id.action_settings);
        assertEquals(UserSettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void unregisteredUserIsAskedToRegister() throws Exception {
        // With realname nomail, the title falls back to the dalvoza_gallery string. Both the
        // capture item and the settings item then show the before_reg alert instead of starting
        // anything.
        mainGalery gallery = gallery("nomail");
        assertEquals(gallery.getString(R.string.dalvoza_gallery), gallery.getTitle().toString());
        shadowOf((Activity) gallery).clickMenuItem(R.id.action_capture);
        assertNull(nextStarted());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(gallery.getString(R.string.before_reg), shadowOf(alert).getMessage());
        // Dismissed so that the later isShowing check can only pass for a new alert raised by the
        // settings item.
        alert.dismiss();
        shadowOf((Activity) gallery).clickMenuItem(R.id.action_settings);
        assertNull(nextStarted());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void upTwiceExitsWithMainGalery() throws Exception {
        mainGalery gallery = gallery("bob");
        // The first Up only shows the for_exit toast. The second finishes with RESULT_OK and name
        // MAIN_GALERY, the result that LoginActivity's forward flag routes past the login screen.
        shadowOf((Activity) gallery).clickMenuItem(android.R.id.home);
        assertFalse(gallery.isFinishing());
        assertEquals(gallery.getString(R.string.for_exit), ShadowToast.getTextOfLatestToast());
        shadowOf((Activity) gallery).clickMenuItem(android.R.id.home);
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf((Activity) gallery).getResultCode());
        assertEquals("MAIN_GALERY", shadowOf((Activity) gallery).getResultIntent().getStringExtra("name"));
    }

    @Test
    public void backTwiceExits() throws Exception {
        mainGalery gallery = gallery("bob");
        // Back follows the same two-press rule as Up.
        gallery.onBackPressed();
        assertFalse(gallery.isFinishing());
        assertEquals(gallery.getString(R.string.for_exit), ShadowToast.getTextOfLatestToast());
        gallery.onBackPressed();
        assertTrue(gallery.isFinishing());
    }

    /**
     * Sets the value without opening the preference's dialog.
     */
    private static void edit(UserSettingsActivity settings, String key, String value) {
        ((EditTextPreference) settings.findPreference(key)).setText(value);
    }

    /**
     * String.valueOf turns a null summary into the text "null" instead of failing.
     */
    private static String summary(UserSettingsActivity settings, String key) {
        return String.valueOf(settings.findPreference(key).getSummary());
    }

    @Test
    public void changedSettingsReachTheServer() throws Exception {
        // Edits the nickname and password, accepts, then gives the gallery the settings screen's
        // return. The gallery sends the change, and users.txt ends up holding the new nickname and
        // password under the unchanged token tok1.
        bob();
        mainGalery gallery = gallery("bob");
        shadowOf((Activity) gallery).clickMenuItem(R.id.action_settings);
        Intent open = nextStarted();
        UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class, open).setup().get();
        edit(settings, "nickname", "robert");
        edit(settings, "password", "newpass!1");
        shadowOf(settings).clickMenuItem(R.id.action_accept);
        assertTrue(settings.isFinishing());
        // The result is RESULT_CANCELED with no data, yet the gallery still sends the stored
        // settings.
        shadowOf((Activity) gallery).receiveResult(open, Activity.RESULT_CANCELED, null);
        finishTasks();
        assertEquals("robert\tnewpass!1\ttok1\n", new String(Files.readAllBytes(new File(data, "users.txt").toPath())));
        assertEquals(gallery.getString(R.string.cong_updated), ShadowToast.getTextOfLatestToast());
    }

    /** Settings that could not be sent are told, and sent on the next return from the screen. */
    @Test
    public void unsentSettingsAreSentAgain() throws Exception {
        bob();
        mainGalery gallery = gallery("bob");
        // updated "0" marks the settings as not yet sent. It is the same value the settings screen
        // stores after a valid edit.
        PreferenceManager.getDefaultSharedPreferences(gallery).edit().putString("updated", "0")
                .putString("nickname", "robert").putString("password", "newpass!1").commit();
        shadowOf((Activity) gallery).clickMenuItem(R.id.action_settings);
        Intent open = nextStarted();
        // With the server down, the send fails and the no_connection toast shows. The second
        // return, after the restart on the same data folder, sends the pending values.
        server.stop(0);
        shadowOf((Activity) gallery).receiveResult(open, Activity.RESULT_CANCELED, null);
        finishTasks();
        assertEquals(gallery.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        // Reassigning server lets stopServer close the new instance.
        server = AppServer.start(data);
        shadowOf((Activity) gallery).receiveResult(open, Activity.RESULT_CANCELED, null);
        finishTasks();
        assertEquals("robert\tnewpass!1\ttok1\n", new String(Files.readAllBytes(new File(data, "users.txt").toPath())));
    }

    @Test
    public void settingsRulesAndAcceptAlert() throws Exception {
        // Built without an intent. Nickname " abcd " fails and "abcde" passes; password "abc!"
        // fails and "abcdefgh" passes. Each accept with a failing value keeps the screen open and
        // names what is wrong: check_username for the nickname alone, check_username_pass for
        // both, check_pass for the password alone.
        UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        // The version preference's key is the value of the app_version string, and its summary
        // reads 1.0.
        assertEquals("1.0", summary(settings, settings.getString(R.string.app_version)));
        edit(settings, "nickname", " abcd ");
        assertEquals(settings.getString(R.string.username_politic), summary(settings, "nickname"));
        shadowOf(settings).clickMenuItem(R.id.action_accept);
        assertFalse(settings.isFinishing());
        assertEquals(settings.getString(R.string.check_username), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        edit(settings, "password", "abc!");
        assertEquals(settings.getString(R.string.pass_politic), summary(settings, "password"));
        shadowOf(settings).clickMenuItem(R.id.action_accept);
        assertEquals(settings.getString(R.string.check_username_pass), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        edit(settings, "nickname", "abcde");
        shadowOf(settings).clickMenuItem(R.id.action_accept);
        assertEquals(settings.getString(R.string.check_pass), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // eight characters pass even without a special one
        edit(settings, "password", "abcdefgh");
        // Once both values are valid, the summary clears, the new_config toast shows and updated
        // becomes "0", which marks the change for sending.
        assertEquals("", summary(settings, "password"));
        assertEquals(settings.getString(R.string.new_config), ShadowToast.getTextOfLatestToast());
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(settings).getString("updated", ""));
        shadowOf(settings).clickMenuItem(R.id.action_accept);
        assertTrue(settings.isFinishing());
    }
}
