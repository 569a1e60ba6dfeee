/*
 * Wraps HttpURLConnection for the app's server calls. sendPostRequest and sendGetRequest both
 * build a form-encoded string with encode and read the reply through read, which rejects any
 * non-200 answer and always disconnects. Downloads use the same read and write the whole body to a
 * path under external storage. read and copy are package-visible so that videoUploadClass reuses
 * them for its upload.
 */
package com.dalvoza.client.camera;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Requests to the app's server: form posts, queries and file downloads into the dalvoza folders.
 */
public class sendRequest {

    /**
     * Posts the first count name/value rows of params URL-encoded and returns the body.
     */
    public String sendPostRequest(String url, String[][] params, int count) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Getting the output stream connects, and request properties can't be set after that, so
        // Content-Type must be set on the line before.
        OutputStream out = conn.getOutputStream();
        out.write(encode(params, count).getBytes("UTF-8"));
        out.close();
        // read asks for the response code, which completes the POST. The body is decoded as UTF-8
        // whatever charset the server declares.
        return new String(read(conn), "UTF-8");
    }

    /**
     * Sends the first count name/value rows of params as the query and returns the body.
     */
    public String sendGetRequest(String url, String[][] params, int count) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url + "?" + encode(params, count)).openConnection();
        return new String(read(conn), "UTF-8");
    }

    /**
     * Saves the file into dalvoza/gif under the last segment of its address.
     */
    public void downloadImage(String url) throws IOException {
        // Everything after the last slash becomes the file name, so an address ending in
        // /gifs/abc.gif is saved as dalvoza/gif/abc.gif.
        download(url, "/dalvoza/gif/" + url.substring(url.lastIndexOf("/") + 1));
    }

    /**
     * Saves the file into dalvoza/video with "_rotate" dropped from its name, so the server's
     * upright copy takes the place of the recorded clip.
     */
    public void downloadVideo(String url) throws IOException {
        // For example, abc_rotate.mp4 is saved as dalvoza/video/abc.mp4. replace removes every
        // occurrence of _rotate, not just the last one.
        download(url, "/dalvoza/video/" + url.substring(url.lastIndexOf("/") + 1).replace("_rotate", ""));
    }

    private void download(String url, String path) throws IOException {
        byte[] body = read((HttpURLConnection) new URL(url).openConnection());
        // FileOutputStream creates no folders, so dalvoza/gif or dalvoza/video must already exist.
        // The body is read fully into memory before the file is opened, so a failed download
        // leaves no partial file.
        FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + path));
        out.write(body);
        out.close();
    }

    private String encode(String[][] params, int count) throws IOException {
        StringBuilder query = new StringBuilder();
        // count must not exceed params.length; rows past count are ignored. For {{"auth_token", "a
        // b"}} and a count of 1, the result is auth_token=a+b, because URLEncoder turns a space
        // into a plus.
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                query.append('&');
            }
            // A null value is sent as an empty value, not as the text null.
            query.append(URLEncoder.encode(params[i][0], "UTF-8")).append('=')
                    .append(URLEncoder.encode(params[i][1] == null ? "" : params[i][1], "UTF-8"));
        }
        return query.toString();
    }

    /**
     * Reads the whole body; an answer other than 200 is an IOException.
     */
    static byte[] read(HttpURLConnection conn) throws IOException {
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any code other than 200, including other 2xx codes such as 204, counts as
                // failure. The message carries the address and the code.
                throw new IOException(conn.getURL() + ": " + conn.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            copy(conn.getInputStream(), body);
            return body.toByteArray();
        } finally {
            // Runs on both success and failure, so neither path leaves the connection open.
            conn.disconnect();
        }
    }

    /**
     * Copies all of in to out and closes in; out stays open.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // Closing in here means callers hand over the input stream. out stays open for the caller
        // to finish, as uploadFile does when it writes the closing boundary.
        in.close();
    }
}
