/*
 * Lets the user describe a video and toggle seven options; the video path and an auth hash arrive
 * as intent extras. On creation, the first frame of the clip is read with FFmpegFrameGrabber as
 * mp4, turned a quarter turn, saved as a JPEG under external storage in dalvoza/temp, and shown as
 * the preview. The process action requires a non-blank description. It then sends the path, hash,
 * description and each switch as 0 or 1 to gif_choose, after deleting the temporary preview.
 */
package com.dalvoza.client.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.dalvoza.client.R;
import com.dalvoza.client.Tools;
import com.dalvoza.client.galery.gif_choose;

import java.io.File;

import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacpp.opencv_highgui;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FrameGrabber;

public class VideoSettingsActivity extends Activity
{

	EditText		videoDescr;
	ImageView		videoPreview;
	Switch			sw1, sw2, sw3, sw4, sw5, sw6, sw7;

	Tools			tools			= new Tools();
	/**
	 * Copied unchanged from the incoming "hash" extra into the outgoing intent.
	 */
	String			auth_hash		= "";
	String			file_path		= "";
	Intent			intent			= null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_settings);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		setTitle(getString(R.string.settings_video));

		intent = getIntent();

		videoDescr = (EditText) findViewById(R.id.video_description);
		videoPreview = (ImageView) findViewById(R.id.video_preview);
		sw1 = (Switch) findViewById(R.id.sw1);
		sw2 = (Switch) findViewById(R.id.sw2);
		sw3 = (Switch) findViewById(R.id.sw3);
		sw4 = (Switch) findViewById(R.id.sw4);
		sw5 = (Switch) findViewById(R.id.sw5);
		sw6 = (Switch) findViewById(R.id.sw6);
		sw7 = (Switch) findViewById(R.id.sw7);

		auth_hash = intent.getStringExtra("hash");
		// The description box is the screen width from tools.getWidth minus 320 pixels, and 230
		// pixels high; on a screen 1080 pixels wide that gives 760 by 230.
		RadioGroup.LayoutParams lparams = new RadioGroup.LayoutParams(tools.getWidth(this) - 320, 230);
		videoDescr.setLayoutParams(lparams);
		file_path = intent.getStringExtra("video_path");
		File imgFile = new File(getImagePreviewPath(file_path, "mp4", true));
		// The preview is decoded only when the saved frame file exists; otherwise the image view
		// is left as it is.
		if (imgFile.exists())
		{
			Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			videoPreview.setImageBitmap(myBitmap);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_video_settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				break;
			case R.id.ic_action_video_process:
				{
					String description;
					// Index i holds switch sw(i+1) and is sent as extra "sw"+i, so turning on sw3
					// sets checked[2] to 1 and sends "sw2" = 1.
					int[] checked = new int[7];
					if (sw1.isChecked())
						checked[0] = 1;
					else
						checked[0] = 0;
					if (sw2.isChecked())
						checked[1] = 1;
					else
						checked[1] = 0;
					if (sw3.isChecked())
						checked[2] = 1;
					else
						checked[2] = 0;
					if (sw4.isChecked())
						checked[3] = 1;
					else
						checked[3] = 0;
					if (sw5.isChecked())
						checked[4] = 1;
					else
						checked[4] = 0;
					if (sw6.isChecked())
						checked[5] = 1;
					else
						checked[5] = 0;
					if (sw7.isChecked())
						checked[6] = 1;
					else
						checked[6] = 0;
					description = videoDescr.getText().toString();
					// A blank or whitespace-only description marks the field with an error and
					// returns false, so nothing is started.
					if (description.trim().length() == 0)
					{
						videoDescr.setError(getString(R.string.video_descr));
						return false;
					}
					// This local intent hides the field of the same name; it is a new explicit
					// intent for gif_choose.
					Intent intent = new Intent();
					intent.putExtra("video_path", file_path);
					intent.putExtra("sw0", checked[0]);
					intent.putExtra("sw1", checked[1]);
					intent.putExtra("sw2", checked[2]);
					intent.putExtra("sw3", checked[3]);
					intent.putExtra("sw4", checked[4]);
					intent.putExtra("sw5", checked[5]);
					intent.putExtra("sw6", checked[6]);
					intent.putExtra("hash", auth_hash);
					intent.putExtra("video_comm", description);
					intent.setClass(this, gif_choose.class);
					// The file deleted here is the same one getImagePreviewPath wrote, so the
					// temporary frame is removed before the next screen starts.
					File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/dalvoza/temp/imagePreview.jpg");
					f.delete();
					startActivity(intent);
				}
				// falls through to the default handling
			default:
				return super.onOptionsItemSelected(item);

		}

		// Only the home case reaches this line, through its break.
		return true;
	}

	private String getImagePreviewPath(String source_video, String format, boolean rotate)
	{
		FFmpegFrameGrabber fg = new FFmpegFrameGrabber(source_video);
		fg.setFormat(format);
		// Not the preview's path when the clip can't be read, so onCreate finds no preview file.
		String name = "";
		opencv_core.IplImage tmp;
		try
		{
			// Only the first frame grabbed is used; it is turned and saved before the path is
			// recorded, so a failure during start, grab or save leaves name unassigned.
			fg.start();
			tmp = rotate(fg.grab(), 90);

			opencv_highgui.cvSaveImage(Environment.getExternalStorageDirectory().getAbsolutePath() + "/dalvoza/temp/imagePreview.jpg", tmp);
			name = Environment.getExternalStorageDirectory().getAbsolutePath() + "/dalvoza/temp/imagePreview.jpg";

			fg.stop();
		}
		catch (FrameGrabber.Exception e)
		{
			e.printStackTrace();
			// The grabber is stopped on failure as well, and any error from stopping is ignored.
			try
			{
				fg.stop();
			}
			catch (FrameGrabber.Exception ignored)
			{
			}
		}

		return name;
	}

	public static opencv_core.IplImage rotate(opencv_core.IplImage src, int angle)
	{
		// The target image has the source's height and width swapped, so a 640x480 frame becomes
		// 480x640, with the same depth and channel count.
		opencv_core.IplImage img = opencv_core.IplImage.create(src.height(), src.width(), src.depth(), src.nChannels());
		opencv_core.cvTranspose(src, img);
		// angle is passed as cvFlip's flip code, so any positive value flips around the vertical
		// axis; transposing and then flipping that way turns the image a quarter turn clockwise.
		opencv_core.cvFlip(img, img, angle);
		return img;
	}
}
