/*
 * Helpers for video frames, location, dialogs, display size and the external storage folders; the
 * only state is the static user_reged flag. getImagesPath does the most work: it reads a video
 * with FFmpeg through JavaCV, can turn each sampled frame with rotate, writes JPEGs into the temp
 * and video folders that checkSdcardFolders creates, and compacts its fixed array with removeNull.
 * getWidth and getHeight report the display size, which MainActivity uses to stretch its camera
 * surface. The rest read a cached location, build random names and show toasts and alerts.
 */
package com.dalvoza.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacpp.opencv_highgui;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FrameGrabber;

/**
 * Helpers for location, video frames, dialogs, display size and the dalvoza folder tree on
 * external storage.
 */
public class Tools {

    /**
     * Process-wide static flag; it starts false and no method here changes it.
     */
    public static boolean user_reged = false;

    /**
     * Returns the altitude of the chosen cached fix as text, or an empty string when no enabled
     * provider has one. Only last-known locations are read and no new fix is requested, so the
     * value can be old.
     */
    public static String getLocation(final Context mCtx) {
        /*
         * Function getLocation
         * Before to call this function need to register ACCESS_LOCATION.
         */


            LocationManager lm = (LocationManager)
                    mCtx.getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            Location net_loc = null;
            Location gps_loc = null;

            if (gps_enabled) {
                gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (network_enabled) {
                net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            // The fix with the smaller accuracy radius is used; with one fix only, that one. With
            // none the answer is empty.
            if (gps_loc != null && net_loc != null) {
                // Ties go to the network fix: with both at 30 m, gps_loc is dropped.
                if (gps_loc.getAccuracy() >= net_loc.getAccuracy()) {
                    gps_loc = null;
                }
            }
            if (gps_loc != null) net_loc = gps_loc;
            if (net_loc == null) return "";
            // Concatenation gives the decimal text of the altitude, so 123.5 becomes "123.5"; a
            // fix without altitude gives "0.0".
            return "" + net_loc.getAltitude();


        }

    /**
     * @param cvimg - image to rotate;
     * @param angle - flip mode passed to cvFlip;
     * @return - return rotate image;
     */
    public static opencv_core.IplImage rotate(opencv_core.IplImage cvimg, int angle) {
        // The new image swaps width and height, so a 640x480 frame becomes 480x640.
        opencv_core.IplImage img = opencv_core.IplImage.create(cvimg.height(), cvimg.width(), cvimg.depth(), cvimg.nChannels());
        opencv_core.cvTranspose(cvimg, img);

        // A transpose followed by cvFlip with a positive mode, a flip around the vertical axis,
        // turns the frame 90 degrees clockwise. Every positive angle acts the same, 0 flips
        // vertically and a negative value flips both axes.
        opencv_core.cvFlip(img, img, angle);
        return img;
    }
    /**
     * Function Toast
     *
     * @param mCtx    - activity;
     * @param message - text to show;
     * @return always 1
     *
     */
    public int Toast(final Activity mCtx, String message) {
        Toast.makeText(mCtx, message, Toast.LENGTH_SHORT).show();
        return 1;
    }

    /**
     * Returns paths of sampled frames saved as JPEGs in dalvoza/temp, named <name>_<index>.jpg
     * with ".mp4" removed from the name. The first sampled frame is also saved as <name>.jpg in
     * dalvoza/video. A grabber error is printed, and whatever was saved so far is returned. Null
     * slots are dropped.
     */
    public String[] getImagesPath(String video, String format, boolean rotate) {
        FFmpegFrameGrabber frameGrabber = new FFmpegFrameGrabber(video);
        frameGrabber.setFormat(format);
        // Holds at most 150 paths; once it is full, the loop stops grabbing.
        String[] ImageList = new String[150];
        try {
            frameGrabber.start();
            int frameindex = 0;
            opencv_core.IplImage tmp;
            int index = 0;
            int step = 1;
            // Videos of ten or more frames keep every tenth frame and shorter ones keep every
            // frame. 300 frames give frames 10, 20 and so on up to 300, 30 images in all; 150
            // images cover up to 1500 frames.
            if (frameGrabber.getLengthInFrames() >= 10) {
                step = 10;
            }
            // For /x/clip.mp4 the base name is clip, which gives clip_0.jpg, clip_1.jpg and so on.
            String file_name = video.substring(video.lastIndexOf("/") + 1);
            file_name = file_name.replace(".mp4", "");
            while ((tmp = frameGrabber.grab()) != null) {
                frameindex++;
                if (frameindex == step) {
                    frameindex = 0;
                    if (rotate) {
                        tmp = rotate(tmp, 90);
                    }
                    if (index < ImageList.length) {
                        ImageList[index] = Environment.getExternalStorageDirectory().getAbsolutePath() + "/dalvoza/temp/" + file_name + "_" + index + ".jpg";
                        // The first sampled frame also serves as the video's thumbnail in the
                        // video folder.
                        if (index == 0) {
                            opencv_highgui.cvSaveImage(Environment.getExternalStorageDirectory().getAbsolutePath() + "/dalvoza/video/" + file_name + ".jpg", tmp);
                        }
                        opencv_highgui.cvSaveImage(ImageList[index], tmp);
                        index++;
                    } else {
                        break;
                    }
                }
            }
            frameGrabber.stop();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
            try {
                frameGrabber.stop();
            } catch (FrameGrabber.Exception ignored) {
            }
        }
        // Slots left unfilled when the video ends early or grabbing fails are dropped, so the
        // result length equals the number of saved frames.
        ImageList = removeNull(ImageList);
        return ImageList;
    }

    /**
     * Builds a 13-character string, each character drawn from the 62 letters and digits in data,
     * with a new Random on each call.
     */
    public String generate_file_path() {
        String data = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random rnd = new Random();
        String step_result = "";
        for (int i = 0; i < 13; i++) {
            int maxLen = data.length();
            int takeRandomLetterIndex = rnd.nextInt(maxLen);
            step_result += data.substring(takeRandomLetterIndex, takeRandomLetterIndex + 1);
        }
        return step_result;
    }

    /**
     * Keeps the order; an empty array, or one holding only nulls, gives an empty array.
     */
    public String[] removeNull(String[] data) {
        ArrayList<String> result = new ArrayList<String>();

        for (String item : data) {
            if (item != null) {
                result.add(item);
            }
        }

        return result.toArray(new String[result.size()]);
    }

    /**
     * Non-cancelable, so the dialog closes only through its single button.
     */
    public void Alert(Activity activity, String title, String need_action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title)
                .setMessage(need_action)
                .setCancelable(false)
                .setNegativeButton("\u041e\u041a",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                );
        AlertDialog alert = builder.create();
        alert.show();
    }

    public int getWidth(Context context)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getWidth();
    }
    public int getHeight(Context context)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getHeight();

    }
    /**
     * Creates the app folder and its error, gif, video, temp and other subfolders. mkdirs also
     * builds missing parents, so the order of the steps is not required. Returns 1 only if an
     * exception is thrown, otherwise 0.
     */
    public int checkSdcardFolders() {
        // Заполняем путь до папок
        // Мейн папка приложения dalvoza

        try {
            File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/dalvoza");
            if (!f.isDirectory()) {

                f.mkdirs();


            }

            f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/dalvoza/error");
            if (!f.isDirectory()) {

                f.mkdirs();

            }
            f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/dalvoza/gif");
            if (!f.isDirectory()) {

                f.mkdirs();

            }
            f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/dalvoza/video");
            if (!f.isDirectory()) {

                f.mkdirs();
            }
            f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/dalvoza/temp");
            if (!f.isDirectory()) {

                f.mkdirs();
            }
            f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/dalvoza/other");
            if (!f.isDirectory()) {

                f.mkdirs();
            }
            return 0;
        } catch (Exception ee) {
            return 1;
        }
    }

}
