package com.zennerel.lagunatalpilihan;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote audio file's tags from its url. A file has no SHOUTcast status, so the result is
 * always ShoutcastInfo.empty(); the screen then shows the track's own title and description.
 */
public class ExternalInfoTask extends TrackInfoTask<String> {

    public ExternalInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        } catch (RuntimeException e) {
            // An unreachable file still ends in the dialog, with the track's own details.
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing left to do with it.
            }
        }
        return ShoutcastInfo.empty();
    }
}
