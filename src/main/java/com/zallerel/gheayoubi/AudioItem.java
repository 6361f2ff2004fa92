/*
 * Carries one track's tags, URL and Source between components as a Parcelable, writing seven
 * strings in a fixed order that the private Parcel constructor reads back in the same order. The
 * Source travels as its enum name, and null as null. isSameAs and isSameTrack decide track
 * identity by URL, title and source, not by object identity, and the shared EMPTY item matches
 * nothing.
 */
package com.zallerel.gheayoubi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. url is a stream or file URL, or for an asset the file name relative to
 * the playlist's folder. source tells where the track lives (R.array.*_track_types).
 */
public class AudioItem implements Parcelable
{
    /** Where a track lives: "asset", "remote", "live" or "playlist" in the track type arrays. */
    public enum Source
    {
        ASSET,REMOTE,LIVE,PLAYLIST;

        public boolean isLive()
        {
            return this==LIVE;
        }
    }

    /**
     * One shared instance, excluded by reference only: two separately built items whose fields are
     * all null still match each other.
     */
    private static final AudioItem EMPTY=new AudioItem();

    public String title;
    public String album;
    public String artist;
    public String year;
    public String description;
    public String url;
    public Source source;

    AudioItem()
    {
    }

    private AudioItem(Parcel in)
    {
        title=in.readString();
        album=in.readString();
        artist=in.readString();
        year=in.readString();
        description=in.readString();
        url=in.readString();
        String sourceName=in.readString();
        // valueOf throws IllegalArgumentException for a name that is not a constant; a null name
        // stands for the unset source that writeToParcel wrote as null.
        source=(sourceName==null?null:Source.valueOf(sourceName));
    }

    /** A placeholder that is never the same track as any item, itself included. */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    /** The URL is worth sharing: everything but a file bundled in the app. */
    public boolean isShareable()
    {
        return source!=Source.ASSET;
    }

    /** A remote audio file, which can be downloaded and cached. */
    public boolean isRemote()
    {
        return source==Source.REMOTE;
    }

    /** A file in the app's assets, under the playlist's folder. */
    public boolean isLocal()
    {
        return source==Source.ASSET;
    }

    /** Same track: same URL, title and source. Items from separately loaded lists compare equal this way. */
    public boolean isSameAs(AudioItem other)
    {
        if(other==null || this==EMPTY || other==EMPTY) return false;
        if(other==this) return true;

        // Album, artist, year and description are ignored. For example, the same URL and title
        // listed once as REMOTE and once as LIVE count as two different tracks.
        return Objects.equals(url,other.url) && Objects.equals(title,other.title) && source==other.source;
    }

    /** Two nulls are the same track; a null and an item are not. */
    public static boolean isSameTrack(AudioItem a,AudioItem b)
    {
        if(a==null) return b==null;
        return a.isSameAs(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out,int flags)
    {
        out.writeString(title);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(description);
        out.writeString(url);
        // The source is written last, as the constant's name, matching the constructor's seventh
        // read; adding a field means changing both methods in the same order.
        out.writeString(source==null?null:source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR=new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
