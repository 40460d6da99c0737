package com.mivorio.dev94720.app367480;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the audio cache knows of one url: the saved play position in ms, the state, whether the
 * downloaded file is ready, and the path of that file.
 */
public final class CacheItem
        implements Parcelable
{
    public static final Parcelable.Creator CREATOR = new CacheItemCreator();

    private static final CacheItem EMPTY = new CacheItemBuilder().build();

    final int position;
    final CacheStatus state;
    final boolean ready;
    final String path;

    CacheItem(CacheItemBuilder builder)
    {
        this.position = builder.position;
        this.state = builder.state;
        this.ready = builder.ready;
        this.path = builder.path;
    }

    CacheItem(Parcel parcel)
    {
        this.position = parcel.readInt();
        String name = parcel.readString();
        this.state = name != null ? CacheStatus.valueOf(name) : null;
        this.ready = parcel.readInt() != 0;
        this.path = parcel.readString();
    }

    /**
     * The shared item for urls the cache does not hold: position 0, no state, not ready.
     */
    public static CacheItem empty()
    {
        return EMPTY;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeInt(this.position);
        parcel.writeString(this.state != null ? this.state.name() : null);
        parcel.writeInt(this.ready ? 1 : 0);
        parcel.writeString(this.path);
    }

    @Override
    public final int describeContents()
    {
        return 0;
    }
}
