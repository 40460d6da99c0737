package com.mivorio.dev94720.app367480;

/**
 * Closes the list screen's "getting track info" progress dialog, if it is open.
 */
final class GetInfoDismissRunnable
        implements Runnable
{
    final Podcast8724 podcast;

    GetInfoDismissRunnable(Podcast8724 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        try
        {
            this.podcast.dismissDialog(Podcast8724.DIALOG_GET_INFO);
        }
        catch (IllegalArgumentException e)
        {
            // The dialog was never shown through showDialog, so there is nothing to close.
        }
    }
}
