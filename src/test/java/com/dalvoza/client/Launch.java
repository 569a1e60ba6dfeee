/*
 * Starts MainActivity with the package's launcher intent and drains its tasks with
 * AppTest.finishTasks. It then draws the window's decor view into an ARGB bitmap, writes it out as
 * a PNG and prints the file's absolute path.
 */
package com.dalvoza.client;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start on its host, Robolectric: MainActivity as the launcher starts it, its start-up
 * tasks run out, and a picture of the screen goes to target/start-screen.png. Run with
 * mvn -q test -Dtest=Launch, with the server stand-in up for the start-up downloads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        // Built from the manifest's launcher entry, so the activity receives the intent a home
        // screen would send.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dalvoza.client");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        AppTest.finishTasks();
        View screen = main.getWindow().getDecorView();
        // setup has laid the decor view out, which gives it a real width and height. Native
        // graphics mode makes draw produce actual pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // Relative to the working directory, so a target folder must exist there for the file to
        // be opened.
        File png = new File("target/start-screen.png").getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality argument of 100 has no effect.
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("start screen: " + png);
    }
}
