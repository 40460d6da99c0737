/*
 * One pending Drawable load: the index into the owner's drawables and the callback to notify.
 */
package com.mivorio.dev94720.app367480;

final class LoadRequest
{
    public int index;
    public DrawableCallback callback;
    final DrawableLoader owner;

    LoadRequest(DrawableLoader owner)
    {
        this.owner = owner;
    }
}
