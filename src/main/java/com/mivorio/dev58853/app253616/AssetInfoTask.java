/*
 * Reads a bundled track's tags off the main thread: it opens a MediaMetadataRetriever on the
 * asset's byte range, hands it to LocalTrackInfoTask.readTags and stores the result in the
 * inherited info field, then frees the retriever and the descriptor.
 */
package com.mivorio.dev58853.app253616;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, artist, album and year tags of a track shipped in the app's assets, through the
 * asset's file descriptor (assets that are opened this way are stored uncompressed).
 */
public class AssetInfoTask extends BackgroundTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick the asset's bytes out of the package file that the
            // descriptor points into. Without them the retriever would read from the start of that
            // file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            info = LocalTrackInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            // The task owns the descriptor it is given and closes it here, whether reading worked
            // or not, so the caller must not use it afterwards.
            try {
                retriever.release();
                file.close();
            } catch (IOException | RuntimeException e) {
                // closed already
            }
        }
        return null;
    }
}
