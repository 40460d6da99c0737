package com.mivorio.dev94720.app367480;

import android.view.View;

/**
 * The episode page's play button: plays the displayed track by the page's play mode.
 */
final class PlayClickListener
        implements View.OnClickListener
{
    final Podcast8724_Episode episode;

    PlayClickListener(Podcast8724_Episode episode)
    {
        this.episode = episode;
    }

    @Override
    public final void onClick(View view)
    {
        this.episode.playTrack(this.episode.playMode);
    }
}
