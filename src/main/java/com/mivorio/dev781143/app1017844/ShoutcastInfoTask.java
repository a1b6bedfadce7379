package com.mivorio.dev781143.app1017844;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (/7.html) of a live stream's SHOUTcast server. Its text is one line:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and
 * the song title, which may itself hold commas.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MILLIS = 10000;
    // The page is one short line; a server that sends its stream instead is not read to the end.
    private static final int MAX_CHARS = 4096;

    public ShoutcastInfoTask(TrackInfo.Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        HttpURLConnection connection;
        try {
            URL stream = new URL(uri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // SHOUTcast answers /7.html with the stream itself unless the client looks like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.connect();
        } catch (IOException e) {
            return fail(uri, -1);
        }
        try {
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                TrackInfo info = parse(read(connection));
                if (info != null) return info;
            }
        } catch (IOException e) {
            // Treated as a missing status page below.
        } finally {
            connection.disconnect();
        }
        return fail(uri, -3);
    }

    private TrackInfo fail(String uri, int status) {
        if (!isCancelled() && listener != null) listener.onStatusChanged(uri, status);
        return null;
    }

    private static String read(HttpURLConnection connection) throws IOException {
        StringBuilder sb = new StringBuilder();
        Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
        try {
            char[] buffer = new char[1024];
            for (int n; sb.length() < MAX_CHARS && (n = in.read(buffer)) != -1; ) sb.append(buffer, 0, n);
        } finally {
            in.close();
        }
        return sb.toString();
    }

    /**
     * The status line of a /7.html page, or null when the page holds none.
     */
    static TrackInfo parse(String html) {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) return null;
        TrackInfo info = new TrackInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.streamTitle = fields[6];
        return info;
    }
}
