/*
 * Base class for the Robolectric tests. Each test gets a fresh server data folder from
 * TemporaryFolder with AppServer running on it, and the default uncaught-exception handler is
 * restored afterwards. finishTasks drains the queued AsyncTasks and the main looper, so tests can
 * assert on what background work did. sd places files on the device side and serverFile places
 * them in the server's store.
 */
package com.dalvoza.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.AppServer;

/**
 * What the tests share: the server stand-in on its own data folder, and waits for the app's
 * background tasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected File data;
    protected HttpServer server;
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void startServer() throws IOException {
        // Restored in stopServer, so a handler installed during one test does not carry over into
        // later tests.
        handler = Thread.getDefaultUncaughtExceptionHandler();
        data = folder.newFolder("server");
        server = AppServer.start(data);
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the server at once. If a test replaced server, the new instance is
        // the one stopped here.
        server.stop(0);
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /** A file under the app's external storage. */
    protected static File sd(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /** Writes text into a file of the server's store. */
    protected File serverFile(String path, String text) throws IOException {
        File file = new File(data, path);
        // Creates the parent folders, so nested store paths such as friends/bob.txt work.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /** A user of the server: nickname bob, password secret12, token tok1. */
    protected void bob() throws IOException {
        serverFile("users.txt", "bob\tsecret12\ttok1\n");
    }

    /** Starts the app's start screen and runs out its start-up tasks. */
    protected static MainActivity launch() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        finishTasks();
        return main;
    }

    /** Runs out the AsyncTasks queued so far and what they post to the main thread. */
    public static void finishTasks() throws InterruptedException {
        // Three rounds, because a task's onPostExecute can queue another task, whose result posts
        // to the main thread again. Chains longer than three rounds are not drained.
        for (int round = 0; round < 3; round++) {
            CountDownLatch done = new CountDownLatch(1);
            // SERIAL_EXECUTOR runs tasks one at a time in order, so this latch fires only after
            // every task queued before it has finished.
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            if (!done.await(60, TimeUnit.SECONDS)) {
                fail("background tasks did not finish");
            }
            // Runs the onPostExecute calls and other messages that the finished tasks posted to
            // the main thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Idles the main thread until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 tries 20 ms apart, about 20 seconds in all, idling the main looper before
        // each check.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met");
    }
}
