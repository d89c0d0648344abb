package com.Mivolin.utils;

import com.Mivolin.App;
import com.Mivolin.gui.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppHelper {

    private static final String TAG_LOG = "AppHelper ";

    private static final int MARKET_TIMEOUT = 5000;

    private static final Pattern MARKET_VERSION_PATTERN = Pattern.compile("itemprop=\"softwareVersion\">\\s*([^<\\s]+)\\s*<");

    /**
     * Reads the version from the app's store page; "" when the page can't be read or holds none.
     * Runs network I/O, so never call it on the UI thread.
     */
    public static String getAppVersionFromMarket() {
        String packageName = App.getContext().getPackageName();
        String url = App.getContext().getString(R.string.url_play_market) + packageName;
        // A market:// link has no page to read; use its web page as MivoLinNotificationManager does.
        if (!url.startsWith("http")) {
            url = "https://play.google.com/store/apps/details?id=" + packageName;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(MARKET_TIMEOUT);
            connection.setReadTimeout(MARKET_TIMEOUT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher matcher = MARKET_VERSION_PATTERN.matcher(line);
                    if (matcher.find()) {
                        return matcher.group(1);
                    }
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            App.addLog(TAG_LOG + "getAppVersionFromMarket() e = " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return "";
    }
}
