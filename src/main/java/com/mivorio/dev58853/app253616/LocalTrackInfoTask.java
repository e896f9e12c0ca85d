/*
 * Reads the title, artist, album and year tags of the first URI it is given, off the main thread,
 * and the result reaches the callback through BackgroundTask.
 */
package com.mivorio.dev58853.app253616;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the title, artist, album and year tags of a track that is not an asset: a file on the
 * device (a path or a file: URI) or a remote file (an http(s) URL).
 */
public class LocalTrackInfoTask extends BackgroundTask<String> {

    public LocalTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected Void doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URI is read. An empty array throws an index exception, which the
            // RuntimeException catch turns into no info.
            String uri = uris[0];
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // Remote URLs go through the header-map overload of setDataSource, here with no
                // headers.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
            }
            info = readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                // The retriever is released on every path, and an exception from release is
                // swallowed.
                retriever.release();
            } catch (Exception e) {
                // released already
            }
        }
        return null;
    }

    /**
     * The tags the retriever found, or null when the file has none of them.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo tags = new TrackInfo();
        tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A TrackInfo with all four fields null is not returned, so callers only test the result
        // for null.
        if (tags.title == null && tags.artist == null && tags.album == null && tags.year == null) {
            return null;
        }
        return tags;
    }
}
