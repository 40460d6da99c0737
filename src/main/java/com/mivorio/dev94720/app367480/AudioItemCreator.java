/*
 * Parcelable creator that rebuilds an AudioItem from a Parcel through its Parcel constructor, and
 * makes typed AudioItem arrays.
 */
package com.mivorio.dev94720.app367480;

import android.os.Parcel;
import android.os.Parcelable;

final class AudioItemCreator
        implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        return new AudioItem(parcel);
    }

    @Override
    public final Object[] newArray(int size)
    {
        return new AudioItem[size];
    }
}
