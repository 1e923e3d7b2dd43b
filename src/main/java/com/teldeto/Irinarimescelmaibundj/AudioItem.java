/*
 * Represents one playlist track as a value with six strings and a kind. The constructor turns null
 * strings into "" and a null type into ASSET, so callers compare fields without null checks. Two
 * tracks count as the same by matches and isSameTrack, which compare url, title and type rather
 * than using equals. Parceling writes the six strings and then the type's name in a fixed order,
 * and createFromParcel reads them back in that same order.
 */
package com.teldeto.Irinarimescelmaibundj;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Immutable; its strings are never null. Items are created by the
 * playlist's expander and loader only.
 */
public class AudioItem implements Parcelable {

    /** Kind of a track, from the track-types array ("asset", "remote" or "live"). */
    public enum Type {
        ASSET, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * One shared instance. Its empty url makes matches false whenever it is the receiver, yet
     * isSameTrack(empty(), empty()) is true through the identity check.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", Type.ASSET);

    /** ASSET: path relative to the playlist folder; REMOTE and LIVE_STREAM: absolute URL. Also the cache key. */
    public final String url;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String year;
    public final Type type;

    AudioItem(String url, String title, String description, String album, String artist, String year, Type type) {
        this.url = nonNull(url);
        this.title = nonNull(title);
        this.description = nonNull(description);
        this.album = nonNull(album);
        this.artist = nonNull(artist);
        this.year = nonNull(year);
        this.type = type == null ? Type.ASSET : type;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /** Placeholder for "the service is not on this playlist"; matches no item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** True for remote files and live streams, i.e. tracks with a URL worth sharing. */
    public boolean isRemote() {
        return type == Type.REMOTE || type == Type.LIVE_STREAM;
    }

    /** True for remote files with an http(s) URL, the only items the cache downloads. */
    public boolean isDownloadable() {
        return type == Type.REMOTE && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** Same track: same non-empty url, same title and same type. */
    public boolean matches(AudioItem other) {
        // The empty-url check keeps two items that both lack a url from counting as the same
        // track. other.url needs no such check, because equals against a non-empty url already
        // fails for "".
        return other != null && !url.isEmpty() && url.equals(other.url)
                && title.equals(other.title) && type == other.type;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // The identity test comes first, so the same instance matches itself even when its url is
        // empty.
        return a != null && b != null && (a == b || a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // The name is written rather than the ordinal, so the read side depends on the constant
        // names staying the same.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The arguments are read in the order writeToParcel wrote them. Type.valueOf throws
            // IllegalArgumentException for a name that is not a constant of Type.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), Type.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
