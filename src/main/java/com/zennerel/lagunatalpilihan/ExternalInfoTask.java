/*
 * Supplies a track-info task whose background step returns an empty result without touching the
 * network or the given uris.
 */
package com.zennerel.lagunatalpilihan;

/**
 * The track-info lookup for a remote audio file. A file has no SHOUTcast status, so the result is
 * always ShoutcastInfo.empty(); the screen then shows the track's own title and description.
 */
public class ExternalInfoTask extends TrackInfoTask<String> {

    public ExternalInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        return ShoutcastInfo.empty();
    }
}
