/*
 * Parcelable creator that rebuilds an AudioCacheMap from a Parcel through its Parcel constructor,
 * and makes typed AudioCacheMap arrays.
 */
package com.mivorio.dev94720.app367480;

import android.os.Parcel;
import android.os.Parcelable;

final class AudioCacheMapCreator
        implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        return new AudioCacheMap(parcel);
    }

    @Override
    public final Object[] newArray(int size)
    {
        return new AudioCacheMap[size];
    }
}
