/*
 * Parcelable creator that rebuilds a CacheItem from a Parcel through its Parcel constructor, and
 * makes typed CacheItem arrays.
 */
package com.mivorio.dev94720.app367480;

import android.os.Parcel;
import android.os.Parcelable;

final class CacheItemCreator
        implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        return new CacheItem(parcel);
    }

    @Override
    public final Object[] newArray(int size)
    {
        return new CacheItem[size];
    }
}
