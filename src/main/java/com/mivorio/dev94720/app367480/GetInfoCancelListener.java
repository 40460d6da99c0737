package com.mivorio.dev94720.app367480;

import android.content.DialogInterface;

/**
 * The user cancelled the "getting track info" dialog: the running metadata task is cancelled
 * and the request forgotten.
 */
final class GetInfoCancelListener
        implements DialogInterface.OnCancelListener
{
    final Podcast8724 podcast;

    GetInfoCancelListener(Podcast8724 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        if (this.podcast.currentTask != null)
        {
            this.podcast.currentTask.cancel(true);
            this.podcast.currentTask = null;
        }
        this.podcast.trackInfoItem = null;
    }
}
