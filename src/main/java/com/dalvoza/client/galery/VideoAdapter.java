/*
 * Adds nothing to ImageAdapterFormGIF. The paths and bitmaps pass through unchanged, so the same
 * parallel-array rule holds.
 */
package com.dalvoza.client.galery;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * The clip thumbnails of tab 2, shown like the GIF previews.
 */
public class VideoAdapter extends ImageAdapterFormGIF {

	public VideoAdapter(Context c, String[] paths, Bitmap[] bitmaps) {
		super(c, paths, bitmaps);
	}
}
