/*
 * Shows the frames of one clip. Set the static file_path and rotate first: the constructor reads
 * them to get the frame paths, then decodes every frame up front.
 */
package com.dalvoza.client.galery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalvoza.client.Tools;

/**
 * The frames of the clip at file_path, cut by Tools.getImagesPath, one ImageView each.
 */
public class ImageAdapter extends ImageAdapterFormGIF {

	public static String file_path = "";
	public static boolean rotate = true;

	public ImageAdapter(Context c) {
		super(c, new Tools().getImagesPath(file_path, "mp4", rotate), null);
		bitmaps = new Bitmap[paths.length];
		// decodeFile returns null for a file it cannot decode, and that cell then shows no
		// picture.
		for (int i = 0; i < paths.length; i++)
			bitmaps[i] = BitmapFactory.decodeFile(paths[i]);
	}
}
