/*
 * Fetches the stats page for a stream address on a background thread and stores the parsed result
 * in stats. parse does the text work and can also be called on its own.
 */
package com.mivorio.dev58853.app253616;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's listener stats from its SHOUTcast server's status page, 7.html at the
 * stream's host and port. The page's body is one line: current listeners, stream status, peak
 * listeners, max listeners, unique listeners, bitrate and song title, separated by commas. A page
 * that cannot be read or parsed gives ListenerStats.empty().
 */
public class RemoteTrackInfoTask extends BackgroundTask<String> {

    /**
     * Receives a stream's stats, or the page and a code when they could not be had.
     */
    public interface PlaybackListener {

        void onTrackInfo(ListenerStats stats);

        void onError(String html, int errorCode);
    }

    public RemoteTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected Void doInBackground(String... uris) {
        // Set first, so any failure below leaves empty stats rather than an earlier result.
        stats = ListenerStats.empty();
        try {
            Uri stream = Uri.parse(uris[0]);
            // Only the host and port of the stream address are used; the scheme is always http,
            // and the port defaults to 80.
            URL url = new URL("http", stream.getHost(),
                    stream.getPort() != -1 ? stream.getPort() : 80, "/7.html");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // SHOUTcast answers a player's request with the stream itself, and a browser's with the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                // Stops on a cancel or once at least 16384 bytes are held. The check runs before
                // each read, so up to 1023 more bytes can arrive.
                while (!isCancelled() && out.size() < 16384 && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                stats = parse(out.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        return null;
    }

    static ListenerStats parse(String html) {
        // Removes everything up to the opening body tag and everything from the closing one on,
        // ignoring case and line breaks; text with no body tags is used whole.
        String body = html.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "").trim();
        // The limit of 7 keeps commas inside the song title: "5,1,10,100,4,128,A, B" gives a last
        // field of "A, B". Fewer than seven fields, or a first six that are not integers, give
        // empty stats.
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return ListenerStats.empty();
        }
        try {
            return new ListenerStats(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return ListenerStats.empty();
        }
    }
}
