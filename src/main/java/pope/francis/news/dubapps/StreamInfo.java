/*
 * Holds one snapshot of a stream server's counters and its current song, built by parse from the
 * page text. A page that does not give six numbers and a song returns the shared EMPTY instance,
 * whose counters are all 0 and whose song is "".
 */
package pope.francis.news.dubapps;

/**
 * The status of a live stream's server, as its 7.html page gives it.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    public int currentListeners;
    public int serverStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String currentSong = "";

    /** No information, as when the page cannot be read. */
    static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * Reads the page's comma-separated values: current listeners, server status, peak listeners,
     * max listeners, unique listeners, bitrate and the song, which may hold commas itself.
     */
    static StreamInfo parse(String page) {
        // Tags are stripped first, and the limit of 7 keeps commas inside the song. So
        // <body>5,1,9,100,7,128,Ave, Maria</body> gives 5 current listeners, bitrate 128 and the
        // song "Ave, Maria".
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, as on a page with no commas, gives EMPTY.
        if (values.length < 7) {
            return EMPTY;
        }
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.serverStatus = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        info.currentSong = values[6].trim();
        return info;
    }

    /**
     * Never null: the field starts as "" and parse only sets it from a split string.
     */
    public String getCurrentSong() {
        return currentSong;
    }
}
