/*
 * Holds the seven values of one statistics line in final fields, built either by parse from a
 * fetched page or as the single shared empty instance. parse strips the markup, splits the line
 * into at most seven fields and converts the first six to ints. The getters only hand the stored
 * values back.
 */
package com.SolsaZa.HatemEraqi;

/**
 * A live stream's statistics, as its server's SHOUTcast-style /7.html page gives them:
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
final class StreamInfo {
    /**
     * All counts are zero and the title is empty. Since callers tell it apart by identity, a
     * parsed line of zeros with an empty title is still a different object.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int status;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The shared instance that stands for no statistics; screens compare it by reference.
     */
    static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * Reads the comma-separated line of a /7.html page, with or without its HTML around it. The
     * song title may itself hold commas. NumberFormatException or IllegalArgumentException when
     * the page is not such a line.
     */
    static StreamInfo parse(String page) {
        // The pattern drops every tag, so "<body>3,1,5,100,4,128,Song</body>" becomes the bare
        // line; trim then removes surrounding whitespace and line breaks.
        String line = page.replaceAll("<[^>]*>", "").trim();
        // Limit 7 leaves any further commas inside the last field: "3,1,9,100,4,128,A, B" gives
        // the title "A, B". Fewer than six commas gives fewer than seven fields.
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a stream statistics line: " + line);
        }
        // Each number is trimmed first, so spaces around commas are accepted, but the title keeps
        // its own spaces. A non-number throws NumberFormatException, which is a subclass of
        // IllegalArgumentException.
        return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
            Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
            Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Not 0 while the stream is on the air.
     */
    int getStatus() {
        return status;
    }

    int getCurrentListeners() {
        return currentListeners;
    }

    int getUniqueListeners() {
        return uniqueListeners;
    }

    int getPeakListeners() {
        return peakListeners;
    }

    int getMaxListeners() {
        return maxListeners;
    }

    int getBitrate() {
        return bitrate;
    }
}
