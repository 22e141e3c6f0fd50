package com.syneren.kalimosodo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: an asset file inside the playlist folder, a live stream, or a remote
 * file that can be downloaded. Parcelable, so it travels in a Bundle or an Intent.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track. The resource array of track types names it in lower case.
     */
    public enum MediaType {
        ASSET, STREAM, REMOTE;

        /**
         * True for a live stream.
         */
        public boolean isStream() { return this == STREAM; }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public MediaType mediaType;

    public AudioItem(String uri, String title, String description, MediaType mediaType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.mediaType = mediaType;
    }

    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        String type = in.readString();
        mediaType = (type == null) ? null : MediaType.valueOf(type);
    }

    /**
     * An item that stands for no track; its empty uri matches no track of a playlist.
     */
    static AudioItem none() { return new AudioItem("", "", "", MediaType.ASSET); }

    /**
     * The uri in the form used for comparing: trimmed, and "" for null.
     */
    static String normalizeUri(String uri) { return (uri == null) ? "" : uri.trim(); }

    /**
     * True when both are null or both name the same track (normalized uris equal ignoring case).
     */
    static boolean same(AudioItem a, AudioItem b) {
        if ((a == null) || (b == null)) return a == b;
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    boolean isAsset() { return mediaType == MediaType.ASSET; }

    /**
     * True for a track reached over the network: a live stream or a remote file.
     */
    boolean isRemote() { return (mediaType == MediaType.STREAM) || (mediaType == MediaType.REMOTE); }

    /**
     * True for a remote file, which the audio cache can download.
     */
    boolean isDownloadable() { return mediaType == MediaType.REMOTE; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(album, other.album)
                && Objects.equals(artist, other.artist) && Objects.equals(year, other.year)
                && (mediaType == other.mediaType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, album, artist, year, mediaType);
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString((mediaType == null) ? null : mediaType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) { return new AudioItem(in); }

        @Override
        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
