/*
 * Drives the day-image service, the boot broadcast and the notif service under Robolectric, and
 * checks their effects through files, started-service records and the shadow notification manager.
 * The day-image tests pin the default time zone so the local hour is nine, put an answer and an
 * image on the test server, and then advance the main looper's clock so the service's timed work
 * runs. finishTasks is called after each step so that background work is done before anything is
 * asserted. The zone is always put back in finally, because it is process-wide and would shift the
 * local hour for later tests.
 */
package com.dalvoza.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateFormat;

import com.dalvoza.client.galery.GIFViewActivity;
import com.dalvoza.client.services.DayImage;
import com.dalvoza.client.services.notif;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** Jobs 20 to 22: the day image, the start at boot, and the progress notifications. */
public class ServiceTest extends AppTest {

    /**
     * Reads back what was posted under the given id from Robolectric's shadow notification
     * manager; the tests treat null as nothing posted yet.
     */
    private static Notification posted(int id) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    /** DayImage stays quiet in the PM hours 12, 1, 10 and 11: it runs at nine in the morning. */
    private static TimeZone nineInTheMorning() {
        TimeZone zone = TimeZone.getDefault();
        // Picks the whole-hour offset that turns the current UTC hour into 9 local: at 14:xx UTC
        // the offset is 9 - 14 = -5, and at 00:xx UTC it is +9. The range -14 to +9 stays within
        // what ZoneOffset.ofHours accepts, and the minutes are left as they are.
        int offset = 9 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)));
        // Returns the old default so that the caller can restore it in finally.
        return zone;
    }

    @Test
    public void dayImageIsFetchedOnceADayAndNotified() throws Exception {
        TimeZone zone = nineInTheMorning();
        try {
            String today = DateFormat.format("yyyy-MM-dd", new Date()).toString();
            serverFile("day/" + today + ".txt", "day.gif\nThe full story\nShort\n");
            serverFile("img/day.gif", "gif");
            sd("dalvoza/gif").mkdirs();
            // The start alone posts nothing; the check right after finishTasks shows that the
            // fetch waits for the looper's clock to move.
            Robolectric.buildService(DayImage.class).create().startCommand(0, 1);
            finishTasks();
            assertNull(posted(111333));

            // Ten seconds of main-looper time let the delayed work run. The answer's three lines
            // then become the shared text, the short text and the path of the downloaded image in
            // the notice's intent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            finishTasks();
            assertTrue(sd("dalvoza/gif/day.gif").exists());
            Intent open = shadowOf(posted(111333).contentIntent).getSavedIntent();
            assertEquals(GIFViewActivity.class.getName(), open.getComponent().getClassName());
            assertEquals("The full story", open.getStringExtra("shared_text"));
            assertEquals("Short", open.getStringExtra("short_text"));
            assertEquals(sd("dalvoza/gif/day.gif").getPath(), open.getStringExtra("image_preview"));

            // With the file removed, another ten seconds of looper time must not fetch it again,
            // which is how the test shows that the image is fetched only once on the same day.
            sd("dalvoza/gif/day.gif").delete();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            finishTasks();
            assertFalse(sd("dalvoza/gif/day.gif").exists());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** A day whose answer lacks the short text is skipped, with no crash. */
    @Test
    public void dayImageAnswerWithoutItsThreePartsIsSkipped() throws Exception {
        TimeZone zone = nineInTheMorning();
        try {
            List<Throwable> crashes = new ArrayList<>();
            // Collects uncaught exceptions from any thread, so a crash in the service's background
            // work shows up as a list entry instead of ending the run.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
            // The third line is empty, so the answer lacks its short text.
            serverFile("day/" + DateFormat.format("yyyy-MM-dd", new Date()) + ".txt", "day.gif\nThe full story\n\n");
            serverFile("img/day.gif", "gif");
            sd("dalvoza/gif").mkdirs();
            Robolectric.buildService(DayImage.class).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            finishTasks();
            assertEquals(List.of(), crashes);
            assertNull(posted(111333));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void bootStartsDayImage() {
        Application app = RuntimeEnvironment.getApplication();
        // The boot broadcast is delivered through the main looper, so the looper has to be idled
        // before the started service is read.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DayImage.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** end_prepare is posted in CaptureTest, from the gallery's upload. */
    @Test
    public void startPrepareNotification() {
        Intent start = new Intent().putExtra("action", "start_prepare");
        // The action extra picks what the notif service posts; start_prepare yields the wait
        // notice under id 111.
        Robolectric.buildService(notif.class, start).create().startCommand(0, 1);
        Notification waiting = posted(111);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.wait),
                waiting.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // With no content intent, tapping the waiting notice opens nothing.
        assertNull(waiting.contentIntent);
    }
}
