package com.syvavio.zahrat_althaloth;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/** One track of a play list: an asset file, a remote file or a live stream. */
public class AudioItem implements Parcelable {

    /** The kind of track, as the track types array names it. */
    public enum Type {
        TRACK, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static Type fromName(String name) {
            // Any name but live_stream, in any case, is a TRACK; null included.
            return "live_stream".equalsIgnoreCase(name) ? LIVE_STREAM : TRACK;
        }
    }

    /**
     * Shared instance; a change to its public fields reaches every caller of empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.TRACK);

    public String title;
    public String album;
    public String year;
    public String artist;
    public String uri;
    public String description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** Both items name the same track (the same address). */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // A null item or a null address is never the same as anything, even as another null.
        return a != null && b != null && a.uri != null && b.uri != null
            && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /** The address without surrounding blanks and trailing slashes. */
    public static String normalizeUri(String uri) {
        String ret = uri.trim();
        while (ret.endsWith("/"))
            ret = ret.substring(0, ret.length() - 1);
        return ret;
    }

    /** The track is fetched over the network rather than read from the assets. */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** The title to show: the track's title, or its address when it has none. */
    public String displayTitle() {
        // An empty title also falls back to the address, which may itself be null.
        return title != null && title.length() > 0 ? title : uri;
    }

    public boolean isAsset() {
        return !isRemote();
    }

    public boolean isDownloadable() {
        return isRemote();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
            && Objects.equals(description, other.description) && type == other.type
            && Objects.equals(album, other.album) && Objects.equals(artist, other.artist)
            && Objects.equals(year, other.year);
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals also compares, so equal items have equal hashes.
        return Objects.hash(uri, title, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // type must not be null: its name is written here and read back with valueOf.
        out.writeString(type.name());
        // CREATOR reads the fields back in exactly this order; the two must change together.
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                                           Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
