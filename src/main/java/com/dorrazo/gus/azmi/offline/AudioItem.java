package com.dorrazo.gus.azmi.offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from. */
    public enum Source {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on the device, or one on the web (an http address), which can be saved offline. */
        FILE,
        /** A URL: a live stream or a remote file. */
        STREAM;

        public boolean isLive() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** A sentinel that matches no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && other != EMPTY && this != EMPTY
                && source == other.source && uri != null && uri.equals(other.uri);
    }

    public boolean hasSource() {
        return source != null;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Streams are shared and shown with their URL. */
    public boolean showUri() {
        return source != null && source.isLive();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(source == null ? null : source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(null, null, null, null);
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.uri = in.readString();
            item.description = in.readString();
            String source = in.readString();
            item.source = source == null ? null : Source.valueOf(source);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
