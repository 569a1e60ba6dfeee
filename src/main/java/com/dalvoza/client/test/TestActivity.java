/*
 * Shows a GIF full-width in a WebView. The path is built from the "image_preview" extra by
 * replacing "video" with "gif" and "jpg" with "gif", and the page is a small HTML string whose img
 * width equals the display width.
 */
package com.dalvoza.client.test;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;

import com.dalvoza.client.R;

public class TestActivity extends Activity
{

	EditText	sfw, sfh, cmw, cmh;
	Uri			image;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_layout);

		// Every occurrence of each word is replaced, so "/x/video1.jpg" becomes "/x/gif1.gif".
		String filename = getIntent().getStringExtra("image_preview").replace("video", "gif").replace("jpg", "gif");
		image = Uri.parse(filename);
		Display display = getWindowManager().getDefaultDisplay();

		int width = display.getWidth();
		WebView wv = (WebView) findViewById(R.id.webView);
		wv.getSettings().setAllowFileAccess(true);
		wv.getSettings().setJavaScriptEnabled(true);
		String s = "file://" + image;
		wv.setInitialScale(1);
		WebSettings webSettings = wv.getSettings();
		webSettings.setUseWideViewPort(true);
		String data = "<html><head><title>Example</title><meta name=\"viewport\"" + " content=\"width=" + width + ", initial-scale=0.65 \" /></head>";

		// The file URL is HTML-escaped so that quotes or ampersands in the path cannot break the
		// src attribute.
		data = data + "<body bgcolor=\"#000000\"><center><img width=\"" + width + "\" src=\"" + TextUtils.htmlEncode(s) + "\" /></center></body></html>";
		wv.loadDataWithBaseURL("", data, "text/html", "utf-8", "");


	}

	public void onClick(View v)
	{



	}
}
