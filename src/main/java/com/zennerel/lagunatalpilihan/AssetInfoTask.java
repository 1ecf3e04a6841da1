/*
 * Asset variant of TrackInfoTask. Its background step only releases the descriptor and reports an
 * empty result to the listener given to the superclass.
 */
package com.zennerel.lagunatalpilihan;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Closes the bundled track's AssetFileDescriptor it is handed. A bundled file has no SHOUTcast
 * status, so the result is always ShoutcastInfo.empty(); the screen then shows the track's own
 * title and description.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... descriptors) {
        try {
            // Expects exactly one descriptor, passed as the first execute argument.
            descriptors[0].close();
        } catch (IOException e) {
            // Nothing left to do with it.
        }
        return ShoutcastInfo.empty();
    }
}
