/*
 * Turns the text of a SHOUTcast status page into an immutable value. Every failure (a null page,
 * fewer than seven fields, a non-numeric count) returns the same EMPTY object, so callers can test
 * for "no status" with ==. parse drops anything outside the body tags before splitting.
 */
package com.zennerel.lagunatalpilihan;

/**
 * A SHOUTcast server's status as its /7.html page reports it. The page body holds seven
 * comma-separated values: current listeners, stream status, peak listeners, max listeners,
 * unique listeners, bitrate and song title (the title may itself contain commas).
 */
public class ShoutcastInfo {

    /**
     * Returned by parse on every failure and by empty(); its title is "".
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero while the stream is online. */
    public final int serverStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    public ShoutcastInfo(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The one shared "no status" instance; callers compare against it by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The current song title, "" when there is none. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a /7.html page, e.g. {@code <html><body>3,1,5,32,2,128,Artist - Title</body></html>}.
     * Returns empty() when the page does not hold the seven values.
     */
    public static ShoutcastInfo parse(String html) {
        if (html == null) {
            return EMPTY;
        }
        String text = html;
        // The tag search ignores case. Without a body tag the whole text is kept, and without a
        // closing tag everything after <body> is kept.
        int start = text.toLowerCase().indexOf("<body>");
        if (start >= 0) {
            text = text.substring(start + "<body>".length());
        }
        int end = text.toLowerCase().indexOf("</body>");
        if (end >= 0) {
            text = text.substring(0, end);
        }
        // The limit of 7 leaves commas inside the title, e.g. "3,1,5,32,2,128,A, B" splits into
        // six numbers and "A, B", while "3,1,5" gives three values and EMPTY. Only the outer text
        // is trimmed, so the title keeps any space after its comma.
        String[] values = text.trim().split(",", 7);
        if (values.length < 7) {
            return EMPTY;
        }
        // Each number is trimmed first, so "3, 1" parses; a value such as "n/a" makes the whole
        // page EMPTY.
        try {
            return new ShoutcastInfo(
                    Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()),
                    Integer.parseInt(values[5].trim()),
                    values[6]);
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }
}
