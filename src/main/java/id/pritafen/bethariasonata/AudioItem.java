package id.pritafen.bethariasonata;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it comes from, how to reach it and what to show for it.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The resource track-type words are the lower-case names.
     */
    public enum Source {
        ASSET, FILE, REMOTE, LIVE, PODCAST;

        /**
         * Only a live stream has no end and no fixed length.
         */
        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Maps a resource track-type word ("asset", "file", "remote", "live", "podcast").
         */
        public static Source fromTrackType(String trackType) {
            return valueOf(trackType.toUpperCase(Locale.US));
        }
    }

    /**
     * ASSET: file name inside the playlist folder; FILE: absolute path; otherwise an http URL.
     */
    String uri;
    String title;
    String description;
    String artist;
    String album;
    String year;
    /** The RSS pubDate text of a podcast episode. */
    String pubDate;
    /** Length in seconds, 0 when unknown. */
    int duration;
    Source source;

    AudioItem() {
    }

    AudioItem(Source source, String uri, String title, String description) {
        this.source = source;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /**
     * An item that stands for "no track".
     */
    static AudioItem empty() {
        return new AudioItem();
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    boolean isLocal() {
        return source == Source.FILE;
    }

    boolean isRemote() {
        return source == Source.REMOTE || source == Source.LIVE;
    }

    boolean isStream() {
        return source == Source.LIVE;
    }

    boolean isUnavailable() {
        return uri == null || uri.length() == 0;
    }

    /**
     * Only an http URL means something to the receiver of a shared text.
     */
    boolean isShareable() {
        return isRemote();
    }

    /**
     * A remote file (not a live stream) can be downloaded to the cache.
     */
    boolean isCacheable() {
        return source == Source.REMOTE;
    }

    /**
     * Same source and same uri.
     */
    boolean isSameAs(AudioItem other) {
        return other != null && source == other.source && uri != null && uri.equals(other.uri);
    }

    static boolean areSame(AudioItem first, AudioItem second) {
        return first != null && first.isSameAs(second);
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
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(pubDate);
        out.writeInt(duration);
        out.writeString(source == null ? null : source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.pubDate = in.readString();
            item.duration = in.readInt();
            String sourceName = in.readString();
            item.source = sourceName == null ? null : Source.valueOf(sourceName);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
