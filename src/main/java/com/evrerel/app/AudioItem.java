package com.evrerel.app;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it is (url: an http(s) URL, or for an asset a file name
 * relative to the playlist's folder), what kind it is, and what to show for it.
 */
public class AudioItem implements Parcelable {

    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String url;
    public AudioSourceMode sourceMode;

    private AudioItem() {
    }

    AudioItem(String url, String title, String description, AudioSourceMode sourceMode) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.sourceMode = sourceMode;
    }

    /** The one shared item that stands for "no track". */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when the url is an http or https link (shared along with the title). */
    public boolean isWebLink() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** True for a downloadable file on a server: a web link that is neither a live stream nor a playlist. */
    public boolean isRemote() {
        return isWebLink() && sourceMode != AudioSourceMode.STREAM && sourceMode != AudioSourceMode.PLAYLIST;
    }

    public boolean isAsset() {
        return sourceMode == AudioSourceMode.ASSET;
    }

    /** The same track: same location and kind. */
    public boolean matches(AudioItem other) {
        return other != null && TextUtils.equals(url, other.url) && sourceMode == other.sourceMode;
    }

    /** Null-safe {@link #matches}: two nulls are the same, a null and an item are not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return (a == null) ? (b == null) : a.matches(b);
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        url = in.readString();
        String mode = in.readString();
        sourceMode = (mode != null ? AudioSourceMode.valueOf(mode) : null);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(sourceMode != null ? sourceMode.name() : null);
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
