package com.mivorio.dev94720.app367480;

import android.content.DialogInterface;

/**
 * Back on the track info dialog: the same as OK, the dialog is no longer restored.
 */
final class TrackInfoCancelListener
        implements DialogInterface.OnCancelListener
{
    final Podcast8724 podcast;

    TrackInfoCancelListener(Podcast8724 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        this.podcast.showingTrackInfo = false;
        this.podcast.trackInfoItem = null;
    }
}
