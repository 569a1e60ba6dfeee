/*
 * Backs a grid with one ImageView of fixed 300-pixel height per path. Callers and subclasses
 * supply parallel paths and bitmaps arrays in the same order, and bitmaps must have at least as
 * many entries as paths.
 */
package com.dalvoza.client.galery;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * One ImageView per path, showing the bitmap at the same index and tagged with the path.
 */
public class ImageAdapterFormGIF extends BaseAdapter {

	Context mContext;
	String[] paths;
	Bitmap[] bitmaps;

	public ImageAdapterFormGIF(Context c, String[] paths, Bitmap[] bitmaps) {
		mContext = c;
		this.paths = paths;
		this.bitmaps = bitmaps;
	}

	public int getCount() {
		return paths.length;
	}

	public Object getItem(int position) {
		return paths[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is built on every call and convertView is ignored, so every cell is fresh.
		// The path tag lets click handlers and tests find which item a cell shows.
		ImageView imageView = new ImageView(mContext);
		imageView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, 300));
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setPadding(4, 4, 4, 4);
		// The 4-pixel padding together with crop to padding leaves a band at the edges where the
		// view's background shows through. That band is where a marked cell's colour appears.
		imageView.setCropToPadding(true);
		imageView.setImageBitmap(bitmaps[position]);
		imageView.setTag(paths[position]);
		return imageView;
	}
}
