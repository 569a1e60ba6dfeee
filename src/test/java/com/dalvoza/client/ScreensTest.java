/*
 * Opens the gallery as bob, switches to each tab and checks the screens reached from it: the GIF
 * viewer, the day information screen, the clip player, the frame viewer and the test screen. It
 * also checks the friends and notifications lists read from the server's store. Device files are
 * made under external storage with file and jpeg, and grid cells are found by the path tag that
 * ImageAdapterFormGIF puts on each view. Every started activity is read with nextStarted and,
 * where the test goes further, built from that intent.
 */
package com.dalvoza.client;

import static com.dalvoza.client.GalleryTest.gallery;
import static com.dalvoza.client.GalleryTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvoza.client.accounts.FriendsActivity;
import com.dalvoza.client.galery.GIFViewActivity;
import com.dalvoza.client.galery.gif_choose;
import com.dalvoza.client.galery.imageViewActivity;
import com.dalvoza.client.galery.mainGalery;
import com.dalvoza.client.information.MoreInformationActivity;
import com.dalvoza.client.notifications.NotificationActivity;
import com.dalvoza.client.preview_pack.PlayerActivity;
import com.dalvoza.client.test.TestActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/** Jobs 9 to 15, 19 and 23: the gallery's tabs and the screens they open. */
public class ScreensTest extends AppTest {

    /**
     * The file holds its own path as text, so it exists, each file differs, and no image decoder
     * can read it. Missing folders are created first.
     */
    private static File file(String path) throws IOException {
        File file = sd(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), path.getBytes());
        return file;
    }

    /** A picture saved as a JPEG file under the app's external storage. */
    private static File jpeg(String path, Bitmap picture) throws IOException {
        // Called first only for its folder creation; the JPEG bytes then overwrite the text.
        File file = file(path);
        FileOutputStream out = new FileOutputStream(file);
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** The tab's activity, once its loading has run out. */
    private static Activity tab(mainGalery gallery, int index) throws InterruptedException {
        // Switching tabs starts the tab's activity through the gallery's LocalActivityManager.
        // finishTasks then lets its loading tasks fill the grid or list.
        gallery.getTabHost().setCurrentTab(index);
        finishTasks();
        return gallery.getLocalActivityManager().getCurrentActivity();
    }

    private static void tap(GridView grid, String tag) {
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Builds a fresh cell for each position instead of reading on-screen children, so no
            // layout pass is needed. The cell's tag is the item's path.
            View cell = adapter.getView(i, null, grid);
            if (cell.getTag().equals(tag)) {
                // Fires the grid's item-click listener with position and id both set to i, as a
                // real tap would.
                grid.performItemClick(cell, i, i);
                return;
            }
        }
        throw new AssertionError(tag + " is not in the grid");
    }

    @Test
    public void gifTabOpensTheViewerWhichSharesAndDeletes() throws Exception {
        file("dalvoza/gif/abc.gif");
        File preview = file("dalvoza/video/abc.jpg");
        file("dalvoza/gif/nopreview.gif");
        // The grid shows only a GIF that has a matching preview in dalvoza/video, so nopreview.gif
        // is left out and the count is 1. Cells are tagged with the preview's path, not the GIF's.
        GridView grid = tab(gallery("bob"), 0).findViewById(R.id.gridview);
        assertEquals(1, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(0, null, grid);
        // A long press marks the cell, and the mark shows as a background on it.
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell, 0, 0);
        assertNotNull(cell.getBackground());
        // the tap that ends a long press only marks
        tap(grid, preview.getPath());
        assertNull(nextStarted());
        // This second tap opens GIFViewActivity.
        tap(grid, preview.getPath());
        Intent open = nextStarted();
        assertEquals(GIFViewActivity.class.getName(), open.getComponent().getClassName());

        GIFViewActivity viewer = Robolectric.buildActivity(GIFViewActivity.class, open).setup().get();
        WebView web = viewer.findViewById(R.id.webView);
        // The viewer loads HTML whose image source is the GIF with the preview's name, abc.gif in
        // dalvoza/gif. Without the service class, the information button stays invisible.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("src=\"file://" + sd("dalvoza/gif/abc.gif") + "\""));
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.information_button).getVisibility());
        viewer.findViewById(R.id.imageButtonShare).performClick();
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Share sends ACTION_SEND whose text ends with the server's share address carrying v=abc,
        // the clip's base name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" http://127.0.0.1:8765/octoredir.php?v=abc"));
        // Trash removes the GIF from the device, shows the removed toast and closes the viewer.
        shadowOf(viewer).clickMenuItem(R.id.action_trash);
        assertFalse(sd("dalvoza/gif/abc.gif").exists());
        assertEquals(viewer.getString(R.string.removed), ShadowToast.getTextOfLatestToast());
        assertTrue(viewer.isFinishing());
    }

    /** The GIF tab with real pictures: the preview decodes, and a mark shows around it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gifTabShowsDecodedPreviewsAndMarks() throws Exception {
        file("dalvoza/gif/abc.gif");
        // A 640 by 480 red picture. The cell's bitmap comes out 320 wide, so the tab decodes
        // previews at half size.
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        jpeg("dalvoza/video/abc.jpg", picture);
        GridView grid = tab(gallery("bob"), 0).findViewById(R.id.gridview);
        ImageView cell = (ImageView) grid.getAdapter().getView(0, null, grid);
        assertEquals(320, ((BitmapDrawable) cell.getDrawable()).getBitmap().getWidth());
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell, 0, 0);
        // Lays the cell out at 300 by 300 so it can be drawn. Pixel (1, 150) falls in the 4-pixel
        // padding band and shows the mark colour 0xFF33B5E5, while the centre stays red. JPEG
        // shifts colours slightly, which is why the centre is checked against ranges rather than
        // exact values.
        cell.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        cell.layout(0, 0, 300, 300);
        Bitmap shown = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        cell.draw(new Canvas(shown));
        assertEquals(0xFF33B5E5, shown.getPixel(1, 150));
        assertTrue(Color.red(shown.getPixel(150, 150)) > 200 && Color.blue(shown.getPixel(150, 150)) < 50);
    }

    /** More than a hundred GIFs and clips, and a mark past the thirtieth GIF. */
    @Test
    public void tabsHoldOverAHundredItems() throws Exception {
        // 101 GIFs, each with a preview. The .jpg files also fill the clip tab, which the last
        // line checks.
        for (int i = 0; i < 101; i++) {
            file("dalvoza/gif/g" + i + ".gif");
            file("dalvoza/video/g" + i + ".jpg");
        }
        mainGalery gallery = gallery("bob");
        GridView gifs = tab(gallery, 0).findViewById(R.id.gridview);
        assertEquals(101, gifs.getAdapter().getCount());
        View cell = gifs.getAdapter().getView(100, null, gifs);
        // Index 100, the last of the 101, must take the mark just as the first cell does.
        gifs.getOnItemLongClickListener().onItemLongClick(gifs, cell, 100, 100);
        assertNotNull(cell.getBackground());
        assertEquals(101, ((GridView) tab(gallery, 1).findViewById(R.id.gridview2)).getAdapter().getCount());
    }

    @Test
    public void dayImageViewerOpensMoreInformation() throws Exception {
        // Class "service" makes the viewer show the information button. shared_text and short_text
        // pass through to MoreInformationActivity as its long description and its title.
        Intent open = new Intent().putExtra("class", "service")
                .putExtra("image_preview", sd("dalvoza/gif/day.gif").getPath())
                .putExtra("shared_text", "The full story").putExtra("short_text", "Short");
        GIFViewActivity viewer = Robolectric.buildActivity(GIFViewActivity.class, open).setup().get();
        viewer.findViewById(R.id.information_button).performClick();
        Intent more = nextStarted();
        assertEquals(MoreInformationActivity.class.getName(), more.getComponent().getClassName());
        MoreInformationActivity info = Robolectric.buildActivity(MoreInformationActivity.class, more).setup().get();
        assertEquals("Short", info.getTitle().toString());
        assertEquals("The full story", ((TextView) info.findViewById(R.id.holyday_long_descr)).getText().toString());
    }

    /** Taps a clip in the gallery's clip tab; "def" has a pending upload row. */
    private Intent tapClip(String name) throws Exception {
        // Both clips get a preview and a video. The preview's path is the tag the clip tab puts on
        // each cell.
        for (String clip : new String[]{"abc", "def"}) {
            file("dalvoza/video/" + clip + ".jpg");
            file("dalvoza/video/" + clip + ".mp4");
        }
        mainGalery gallery = gallery("bob");
        // The gallery has already created OctoDB, so this row lands in the app's own table.
        // uploaded 0 marks def as not yet processed.
        gallery.openOrCreateDatabase("OctoDB", Activity.MODE_PRIVATE, null)
                .execSQL("INSERT INTO OctoLocalVideo (VideoHashName, uploaded) VALUES (?, 0)", new Object[]{"def"});
        GridView grid = tab(gallery, 1).findViewById(R.id.gridview2);
        assertEquals(2, grid.getAdapter().getCount());
        tap(grid, sd("dalvoza/video/" + name + ".jpg").getPath());
        // Null when the tap started nothing.
        return nextStarted();
    }

    @Test
    public void clipTabOpensThePlayerUnlessTheClipIsPending() throws Exception {
        Intent play = tapClip("abc");
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player receives the .mp4 next to the tapped preview, plus the login token.
        assertEquals(sd("dalvoza/video/abc.mp4").getPath(), play.getStringExtra("video_preview"));
        assertEquals("tok1", play.getStringExtra("hash"));
    }

    @Test
    public void pendingClipIsStillProcessing() throws Exception {
        // A pending clip opens nothing and shows the video_processing alert instead.
        assertNull(tapClip("def"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.video_processing),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void playerSendsToFramesAndDeletesFromTheDevice() throws Exception {
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, tapClip("abc")).setup().get();
        // Send opens gif_choose with the clip's path, the caller's name PlayerActivity and the
        // token.
        shadowOf(player).clickMenuItem(R.id.action_send);
        Intent frames = nextStarted();
        assertEquals(gif_choose.class.getName(), frames.getComponent().getClassName());
        assertEquals(sd("dalvoza/video/abc.mp4").getPath(), frames.getStringExtra("video_path"));
        assertEquals("PlayerActivity", frames.getStringExtra("player"));
        assertEquals("tok1", frames.getStringExtra("hash"));

        serverFile("gifs/abc.gif", "gif");
        shadowOf(player).clickMenuItem(R.id.action_trash);
        // Item 0 deletes only on the device: the .mp4 and its preview go and the player closes.
        // After the tasks run, the server's gif is still there.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertFalse(sd("dalvoza/video/abc.mp4").exists());
        assertFalse(sd("dalvoza/video/abc.jpg").exists());
        assertTrue(player.isFinishing());
        finishTasks();
        assertTrue(new File(data, "gifs/abc.gif").exists());
    }

    /** A clip the player can't open is not started, from the surface or the play button. */
    @Test
    public void playerStartsNothingWithoutItsClip() throws Exception {
        // The host's player knows no clip; a call in a wrong state fails as on a device.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, tapClip("abc")).setup().get();
        // Under ASSERT, any MediaPlayer call made in an invalid state throws. These clicks must
        // therefore not start a player that never prepared a clip, and the player must stay open.
        player.findViewById(R.id.surfaceview).performClick();
        player.findViewById(R.id.play_button).performClick();
        assertFalse(player.isFinishing());
    }

    @Test
    public void playerDeletesFromTheServerToo() throws Exception {
        // bob makes tok1 a known token, so the server accepts the delete.
        bob();
        serverFile("android/uploads/abc.mp4", "clip");
        serverFile("android/uploads/abc_rotate.mp4", "clip");
        serverFile("gifs/abc.gif", "gif");
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, tapClip("abc")).setup().get();
        shadowOf(player).clickMenuItem(R.id.action_trash);
        // Item 1 also deletes on the server: the upload, its _rotate copy and the gif all go,
        // along with the local video.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        finishTasks();
        assertFalse(sd("dalvoza/video/abc.mp4").exists());
        assertFalse(new File(data, "android/uploads/abc.mp4").exists());
        assertFalse(new File(data, "android/uploads/abc_rotate.mp4").exists());
        assertFalse(new File(data, "gifs/abc.gif").exists());
        assertTrue(player.isFinishing());
    }

    @Test
    public void friendsTabListsTheServersFriends() throws Exception {
        bob();
        // The store lists alice and dave, and tab index 2 shows them in that order.
        serverFile("friends/bob.txt", "alice\ndave\n");
        FriendsActivity friends = (FriendsActivity) tab(gallery("bob"), 2);
        ListAdapter list = ((ListView) friends.findViewById(R.id.friends_list_view)).getAdapter();
        assertEquals(2, list.getCount());
        assertEquals("alice", list.getItem(0));
        assertEquals("dave", list.getItem(1));
    }

    @Test
    public void notificationsTabDropsMalformedRecords() throws Exception {
        bob();
        // Only the record with three tab-separated fields survives and "broken record" is dropped.
        // That leaves one row whose name, event and time match the record's fields.
        serverFile("notifications/bob.txt", "alice\tliked your GIF\t12:00\nbroken record\n");
        NotificationActivity notifications = (NotificationActivity) tab(gallery("bob"), 3);
        ListView list = notifications.findViewById(R.id.contact_list_view);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("alice", ((TextView) row.findViewById(R.id.notification_username)).getText().toString());
        assertEquals("liked your GIF", ((TextView) row.findViewById(R.id.notification_event)).getText().toString());
        assertEquals("12:00", ((TextView) row.findViewById(R.id.notification_time)).getText().toString());
    }

    @Test
    public void frameViewerShowsAndDeletesTheFrame() throws Exception {
        // A 40 by 30 frame in dalvoza/temp. Class gif_choose tells the viewer which screen it was
        // opened from.
        File frame = jpeg("dalvoza/temp/abc_0.jpg", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        Intent open = new Intent().putExtra("image_preview", frame.getPath()).putExtra("class", "gif_choose");
        imageViewActivity viewer = Robolectric.buildActivity(imageViewActivity.class, open).setup().get();
        assertNotNull(((ImageView) viewer.findViewById(R.id.image_view)).getDrawable());
        // Trash deletes the frame file and closes the viewer.
        shadowOf(viewer).clickMenuItem(R.id.action_trash);
        assertFalse(frame.exists());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void testScreenShowsTheGifPath() {
        // Only a path is given and no file exists. The screen maps dalvoza/video/abc.jpg to
        // dalvoza/gif/abc.gif and loads that path.
        Intent open = new Intent().putExtra("image_preview", sd("dalvoza/video/abc.jpg").getPath());
        TestActivity screen = Robolectric.buildActivity(TestActivity.class, open).setup().get();
        WebView web = screen.findViewById(R.id.webView);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("file://" + sd("dalvoza/gif/abc.gif")));
    }
}
