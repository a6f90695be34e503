package com.evmevia.rollin.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the current version of the app published on the store page. The result is the version
 * name (e.g. "2.2.0"), or null when the page cannot be read or holds no version.
 */
public class VersionCheck extends AsyncTask<String, Void, String> {

    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=com.evmevia.rollin";

    /**
     * The version is the text of the element marked itemprop="softwareVersion".
     */
    private static final Pattern VERSION_PATTERN =
            Pattern.compile("itemprop=[\"']softwareVersion[\"'][^>]*>\\s*([^<]*?)\\s*<");

    private static final int TIMEOUT = 10000;

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(STORE_URL).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setUseCaches(false);

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                page.append(line).append('\n');
            }
            reader.close();

            Matcher matcher = VERSION_PATTERN.matcher(page);
            if (matcher.find()) {
                String version = matcher.group(1).trim();
                return version.isEmpty() ? null : version;
            }
            return null;
        } catch (Exception e) {
            Log.e("VersionCheck", "Could not read the store version", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
