package com.zennerel.lagunatalpilihan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's tags from its AssetFileDescriptor and closes the descriptor. A bundled
 * file has no SHOUTcast status, so the result is always ShoutcastInfo.empty(); the screen then
 * shows the track's own title and description.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        } catch (RuntimeException e) {
            // An unreadable file still ends in the dialog, with the track's own details.
        } finally {
            try {
                retriever.release();
                afd.close();
            } catch (IOException e) {
                // Nothing left to do with it.
            }
        }
        return ShoutcastInfo.empty();
    }
}
