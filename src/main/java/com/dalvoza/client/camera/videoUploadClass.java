/*
 * Builds a multipart/form-data body by hand: a text part with the token, then the file's bytes
 * streamed through sendRequest.copy, then the closing boundary. The reply is read and checked
 * through sendRequest.read.
 */
package com.dalvoza.client.camera;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads one file to the app's server as a multipart form.
 */
public class videoUploadClass {

    /**
     * Posts the file at path as field uploadedfile, with auth_token beside it, and returns the body.
     */
    public String uploadFile(String url, String path, String authHash) throws IOException {
        File file = new File(path);
        // Each part starts with two dashes and this boundary. The body ends with the boundary
        // followed by two more dashes.
        String boundary = "----" + System.currentTimeMillis();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream out = conn.getOutputStream();
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"auth_token\"\r\n\r\n"
                + authHash + "\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"uploadedfile\"; filename=\"" + file.getName()
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        // copy closes the file stream but leaves out open, so the trailing boundary can be written
        // next.
        sendRequest.copy(new FileInputStream(file), out);
        out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        out.close();
        return new String(sendRequest.read(conn), "UTF-8");
    }
}
