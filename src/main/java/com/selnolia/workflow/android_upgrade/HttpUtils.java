/*
 * Performs a blocking HTTP GET and returns the response body as one string, or null when any step
 * of the request fails.
 */
package com.selnolia.workflow.android_upgrade;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
    public static String get(String urlStr) {
        HttpURLConnection urlConnection = null;
        InputStream is = null;
        BufferedReader reader = null;
        String result = null;
        try {
            URL url = new URL(urlStr);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            is = urlConnection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(is));

            StringBuilder sb = new StringBuilder();
            String line;
            // readLine strips line terminators, so a body of "a\nb" comes back as "ab" with no
            // newline between the lines.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();
        } catch (Exception ex) {
            Log.e("UpdateChecker", "http post error");
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioe) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioe) {
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return result;
    }
}
