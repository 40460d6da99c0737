package com.mivorio.dev94720.app367480;

import android.view.View;

/**
 * The episode page's pause button: pauses the displayed track when it is the one playing.
 */
final class PauseClickListener
        implements View.OnClickListener
{
    final Podcast8724_Episode episode;

    PauseClickListener(Podcast8724_Episode episode)
    {
        this.episode = episode;
    }

    @Override
    public final void onClick(View view)
    {
        this.episode.pausePlayback();
    }
}
