/*
 * Resolves stream type ids to labels from R.array.stream_type_labels, reading the array again on
 * every call. getDefaultId always returns an id that getLabel accepts, which gives the first
 * label, or "" when the array is empty.
 */
package com.zennerel.lagunatalpilihan;

import android.content.Context;

/**
 * Labels for what is being listened to (R.array.stream_type_labels, e.g. "music", "radio"), used
 * as the argument of R.string.listening_to when there is no track title. An id is an index into
 * that list.
 */
public final class StreamTypeLabels {

    private StreamTypeLabels() {
    }

    /** The default source type: the first listed; -1 when the list is empty. */
    public static int getDefaultId(Context context) {
        return context.getResources().getStringArray(R.array.stream_type_labels).length > 0 ? 0 : -1;
    }

    /** The label of a source type; "" for an id outside the list (e.g. -1, none chosen). */
    public static String getLabel(Context context, int id) {
        String[] labels = context.getResources().getStringArray(R.array.stream_type_labels);
        if (id >= 0 && id < labels.length) {
            return labels[id];
        }
        return "";
    }
}
