package com.mivorio.dev94720.app367480;

import android.graphics.drawable.Drawable;

/**
 *  A callback for receiving a requested Drawable once it is loaded.
 */
public interface DrawableCallback
{
    /**
     * Called with the loaded or cached Drawable. The loader posts these calls to its handler
     * instead of making them on the loading thread.
     */
    void onDrawableLoaded(Drawable drawable);
}
