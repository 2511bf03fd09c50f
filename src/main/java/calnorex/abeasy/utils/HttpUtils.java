/*
 * Opens an HTTP connection for a URL string and returns its response stream; the caller must close
 * it, and failures propagate as exceptions.
 */
package calnorex.abeasy.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpUtils {
    public static InputStream download(String path)
            throws MalformedURLException, IOException {
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        return conn.getInputStream();
    }
}
