/*
 * Holds an ordered track list and a current index that previous, next and setCurrentIndex move,
 * with -1 meaning no track. Builder fills it from parallel resource arrays and takes the id from
 * the building screen's class name. PlaylistExpander instead fetches each RSS entry's feed and
 * puts that feed's episodes in its place. PlaylistLoader saves a playlist as two JSON lines and
 * reads them back in two calls, load and then readPlaylist.
 */
package pope.francis.news.dubapps;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A podcast's list of tracks and its settings. A screen builds it from its resource arrays; its
 * playlist manager expands the feed entries into their episodes and saves it to a file.
 */
public class Playlist {
    public enum ExpandMode { MANUAL }

    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceMode { MANUAL }

    public final String id;
    public final String title;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public String lastModified;
    public String category;
    public String mediaType;
    /** The asset folder of the playlist's files. */
    public String folder;
    /** The episode screen's class name. */
    public String activityClassName;
    public ExpandMode expandMode = ExpandMode.MANUAL;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** What the player does with this playlist. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /**
     * Never replaced after construction; Builder and PlaylistExpander hand in a fresh copy, so
     * their own lists stay separate.
     */
    private final List<AudioItem> items;
    /**
     * This is -1 until set. setCurrentIndex accepts any value, so getCurrentItem returns null for
     * an index out of range.
     */
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    /** Null for an index out of the list, such as -1. */
    public AudioItem getItem(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** The URL of the track at the index, or null. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** Moves the current index back one track, not past the first. */
    public void previous() {
        // At index 0 or -1 nothing changes.
        if (currentIndex > 0) {
            currentIndex--;
        }
    }

    /** Moves the current index on one track; past the last only as the repeat mode allows. */
    public void next(AdvanceMode mode) {
        // From -1 this moves to 0. At the last track it wraps to 0 only with ALL_TRACKS: three
        // tracks at index 2 go to 0, while OFF and ONE_TRACK stay at 2.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = 0;
        }
    }

    /** -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of the same track, or -1. */
    public int indexOf(AudioItem item) {
        // Matches by URL, so two items with the same URL count as the same track.
        return item != null ? indexOf(item.url) : -1;
    }

    /** The index of the track with that URL, or -1. */
    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, so a duplicate URL later in the list is never found.
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the other is this very playlist, tracks and place included. */
    public boolean sameAs(Playlist other) {
        // Reference equality: an equal copy, such as the one readPlaylist returns, counts as
        // different.
        return this == other;
    }

    /** Whether the other is the same podcast's playlist, whatever its tracks. */
    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only; the Builder takes the id from the screen's class name, so two screens
        // of the same class match.
        return other != null && id.equals(other.id);
    }

    /** Whether the track arrays hold a feed to expand. */
    static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        // True as soon as one type names an RSS track, and an empty array gives false.
        for (String type : context.getResources().getStringArray(trackTypesRes)) {
            if (AudioItem.TrackType.of(type) == AudioItem.TrackType.RSS) {
                return true;
            }
        }
        return false;
    }

    public static class Builder {
        public String folder;
        public ExpandMode expandMode = ExpandMode.MANUAL;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String episodeClassName;

        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();

        /** A playlist named after the screen that builds it. */
        public Builder(Context context) {
            // getSimpleName drops the package, e.g. a screen class x.y.EpisodesActivity gives the
            // id EpisodesActivity.
            id = context.getClass().getSimpleName();
            // Uses the activity's title, which reads "null" through String.valueOf when it is
            // null; any other context falls back to the id.
            title = context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : id;
        }

        /** Adds a track for each entry of the arrays of files, titles, descriptions and types. */
        public Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            String[] files = res.getStringArray(filesRes);
            // The files array sets the count; every other array must be at least as long, or the
            // lookup throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.of(types[i])));
            }
            return this;
        }

        public Playlist build() {
            // Copies the list, so tracks added to the builder later do not reach a playlist that
            // is already built.
            Playlist playlist = new Playlist(id, title, new ArrayList<>(items));
            playlist.folder = folder;
            playlist.expandMode = expandMode;
            playlist.playOrder = playOrder;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = episodeClassName;
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist file: a header line with the time it was saved, then the
     * playlist, each as JSON.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop the reading. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Set by load and used by readPlaylist, so load must run first.
         */
        private String fileName;

        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves the playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** Reads the header of the file; throws FileNotFoundException when there is none. */
        public void load(Context context, String fileName) throws IOException {
            this.fileName = fileName;
            // Index 0 is the header line. optLong gives 0 when the header has no timestamp, and a
            // cancel before this leaves timestamp unchanged.
            JSONObject header = readLine(context, 0);
            if (header != null) {
                timestamp = header.optLong("timestamp");
            }
        }

        /** Reads the rest of the file that load read the header of; null once cancelled. */
        public Playlist readPlaylist(Context context) throws IOException {
            // Opens the file again and skips the header, so the file must not change between load
            // and this call.
            JSONObject json = readLine(context, 1);
            if (json == null) {
                return null;
            }
            try {
                // id and title are required, and getString throws if either is missing; the track
                // list starts empty and is filled below.
                Playlist playlist = new Playlist(json.getString("id"), json.getString("title"), new ArrayList<AudioItem>());
                // The null fallback covers keys that save left out: JSONObject.put with a null
                // value removes the key, so a null field is written as absent and read back as
                // null.
                playlist.description = json.optString("description", null);
                playlist.author = json.optString("author", null);
                playlist.imageUrl = json.optString("imageUrl", null);
                playlist.link = json.optString("link", null);
                playlist.lastModified = json.optString("lastModified", null);
                playlist.category = json.optString("category", null);
                playlist.mediaType = json.optString("mediaType", null);
                playlist.folder = json.optString("folder", null);
                playlist.activityClassName = json.optString("activityClassName", null);
                // valueOf throws IllegalArgumentException for an unknown name, and the catch turns
                // that into an IOException and sets FAILED.
                playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                playlist.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    AudioItem audioItem = new AudioItem(item.getString("url"), item.optString("title", null),
                            item.optString("description", null), AudioItem.TrackType.valueOf(item.getString("type")));
                    audioItem.artist = item.optString("artist", null);
                    audioItem.album = item.optString("album", null);
                    audioItem.author = item.optString("author", null);
                    audioItem.pubDate = item.optString("pubDate", null);
                    // optInt gives 0 when the duration is missing.
                    audioItem.duration = item.optInt("duration");
                    playlist.items.add(audioItem);
                }
                state = LoaderState.FINISHED;
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException(fileName + " is not a playlist", e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the time now. */
        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of that name.
            try (Writer out = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("url", item.url).put("title", item.title).put("description", item.description)
                            .put("type", item.type.name()).put("artist", item.artist).put("album", item.album).put("author", item.author)
                            .put("pubDate", item.pubDate).put("duration", item.duration));
                }
                // JSONObject.toString writes no line breaks, so each object fills exactly one
                // line, which readLine relies on. The header comes first so that load can read it
                // without parsing the tracks.
                out.write(new JSONObject().put("timestamp", System.currentTimeMillis()) + "\n");
                out.write(new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("imageUrl", playlist.imageUrl).put("link", playlist.link)
                        .put("lastModified", playlist.lastModified).put("category", playlist.category)
                        .put("mediaType", playlist.mediaType).put("folder", playlist.folder)
                        .put("activityClassName", playlist.activityClassName).put("expandMode", playlist.expandMode.name())
                        .put("playOrder", playlist.playOrder.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("items", items) + "\n");
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /** The JSON object on that line of the file, or null once cancelled. */
        private JSONObject readLine(Context context, int index) throws IOException {
            // A cancelled loader returns null without touching the file.
            if (isCancelled()) {
                return null;
            }
            state = LoaderState.RUNNING;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8))) {
                String line = in.readLine();
                // Skips index lines; reaching the end of the file first leaves line null.
                for (int i = 0; i < index && line != null; i++) {
                    line = in.readLine();
                }
                // A file too short for the requested line counts as not a playlist and sets
                // FAILED; a missing file instead throws FileNotFoundException from openFileInput.
                if (line == null) {
                    throw new JSONException("missing line " + index);
                }
                return new JSONObject(line);
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(fileName + " is not a playlist", e);
            }
        }
    }

    /**
     * Builds a playlist from the track arrays, reading each feed entry over HTTP into the
     * episodes of its RSS feed. A feed that fails makes the whole expansion fail.
     */
    public static class PlaylistExpander {
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String lastModified;
        public String category;
        public String mediaType;

        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Guarded by this object's lock, since cancel is called from a different thread than
         * expand.
         */
        private PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * The feed connection in use, kept so that cancel can disconnect it; readFeed sets it
         * under the lock.
         */
        private HttpURLConnection connection;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public synchronized boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public synchronized boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public synchronized boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /** Stops the expansion from another thread, also in the middle of reading a feed. */
        public synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
            if (connection != null) {
                connection.disconnect();
            }
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // An expansion cancelled before it starts stays CANCELLED, and the loop below never
            // runs.
            setState(PlaylistLoader.LoaderState.RUNNING);
            try {
                // isRunning is checked before each entry, so a cancel stops the loop between
                // entries. trackTypes must be at least as long as files, and titles and
                // descriptions must be too wherever the type is not RSS.
                for (int i = 0; i < files.length && isRunning(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.of(trackTypes[i]);
                    if (type == AudioItem.TrackType.RSS) {
                        // An RSS entry adds its feed's episodes in place of itself.
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                // A cancel during the loop ends it early, and this FINISHED is then ignored.
                setState(PlaylistLoader.LoaderState.FINISHED);
            } catch (Exception e) {
                // Anything from the network to a feed that is not RSS
                setState(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        /** The expanded playlist, or null when the expansion failed or was cancelled. */
        public synchronized Playlist build() {
            // Also null while pending or running, so build must come after expand.
            if (state != PlaylistLoader.LoaderState.FINISHED) {
                return null;
            }
            // A copy, so each build returns its own list; folder and activityClassName stay null,
            // and the modes keep their defaults.
            Playlist playlist = new Playlist(id, title, new ArrayList<>(items));
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.lastModified = lastModified;
            playlist.category = category;
            playlist.mediaType = mediaType;
            return playlist;
        }

        /** Leaves a cancelled expansion cancelled. */
        private synchronized void setState(PlaylistLoader.LoaderState state) {
            if (this.state != PlaylistLoader.LoaderState.CANCELLED) {
                this.state = state;
            }
        }

        private void readFeed(String feedUrl) throws Exception {
            // openConnection does not connect; the request goes out when getInputStream is called.
            HttpURLConnection feed = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Published under the lock so that a cancel from another thread sees this connection
            // and disconnects it.
            synchronized (this) {
                connection = feed;
            }
            try (InputStream in = feed.getInputStream()) {
                for (Element entry : RssFeed.items(in)) {
                    String enclosure = RssFeed.url(entry, "enclosure");
                    // Entries without an enclosure URL are skipped.
                    if (enclosure != null) {
                        AudioItem item = new AudioItem(enclosure, RssFeed.text(entry, "title"),
                                RssFeed.text(entry, "description"), AudioItem.TrackType.AUDIO);
                        item.pubDate = RssFeed.text(entry, "pubDate");
                        item.author = RssFeed.text(entry, "itunes:author");
                        // A missing or unreadable duration becomes 0 rather than failing the feed.
                        item.duration = seconds(RssFeed.text(entry, "itunes:duration"));
                        items.add(item);
                    }
                }
            } finally {
                // This also runs after a cancel has already disconnected the connection.
                feed.disconnect();
            }
        }

        /** Seconds of a duration written as seconds, M:SS or H:MM:SS; 0 when there is none or it is unreadable. */
        private static int seconds(String duration) {
            // Each part shifts the running total one unit up, e.g. 1:02:03 gives ((1*60)+2)*60+3 =
            // 3723, and 4:05 gives 245.
            int seconds = 0;
            try {
                // null gives no parts and so 0; an empty string still splits into one empty part,
                // whose parse fails and returns 0.
                for (String part : duration != null ? duration.split(":") : new String[0]) {
                    // Fractions are cut off, e.g. 12.7 counts as 12.
                    seconds = seconds * 60 + (int) Double.parseDouble(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }
}
