package com.mivorio.dev94720.app367480;

import android.content.DialogInterface;

/**
 * OK of the track info dialog (which then closes): the dialog is no longer restored.
 */
final class TrackInfoOkListener
        implements DialogInterface.OnClickListener
{
    final Podcast8724 podcast;

    TrackInfoOkListener(Podcast8724 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        this.podcast.showingTrackInfo = false;
        this.podcast.trackInfoItem = null;
    }
}
