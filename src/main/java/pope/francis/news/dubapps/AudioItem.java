/*
 * Carries a track's URL and display fields between the playlist, the player and the screens, and
 * across processes as a Parcelable. Identity is the URL alone: isSameAs compares only url, so two
 * items with the same URL and different titles count as the same track. type decides where the
 * player reads the audio from.
 */
package pope.francis.news.dubapps;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * A track of a playlist: an episode's audio file, or a podcast feed that a playlist manager
 * expands into its episodes.
 */
public class AudioItem implements Parcelable {
    public enum TrackType {
        /** An audio file at a URL. */
        AUDIO,
        /** A live stream at a URL. */
        STREAM,
        /** An audio file among the app's assets, in the playlist's folder. */
        ASSET,
        /** A podcast's RSS feed. */
        RSS;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type a track types array names, as in "rss". */
        static TrackType of(String name) {
            // For example, " rss " is trimmed and upper-cased to RSS, and an unknown name makes
            // valueOf throw IllegalArgumentException. Locale.US keeps the upper-casing the same in
            // locales such as Turkish, where "i" upper-cases differently.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String author;
    /** The date as the feed gives it. */
    public String pubDate;
    /** In seconds, 0 when unknown. */
    public int duration;
    public TrackType type;

    public AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A file on the device itself. */
    public boolean isLocalFile() {
        // A url that starts with "file:" or is an absolute path counts as local. url must be
        // non-null, or this throws.
        return url.startsWith("file:") || url.startsWith("/");
    }

    /** At a URL, to stream or download. */
    public boolean isRemote() {
        // Covers every item that is neither an asset nor local, including the STREAM and RSS
        // types.
        return !isAsset() && !isLocalFile();
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && url.equals(other.url);
    }

    static boolean areSame(AudioItem item, AudioItem other) {
        // Null-safe on both sides: the result is false when either item is null.
        return item != null && item.isSameAs(other);
    }

    /** No track: it matches none. */
    static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.AUDIO);
    }

    protected AudioItem(Parcel in) {
        // The read order must mirror writeToParcel field for field. type travels by name, so
        // reordering the enum's constants does not break parcels.
        this(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        artist = in.readString();
        album = in.readString();
        author = in.readString();
        pubDate = in.readString();
        duration = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(author);
        out.writeString(pubDate);
        out.writeInt(duration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
