package com.mivorio.dev94720.app367480;

import android.content.Context;
import android.media.AudioManager;

/**
 * Wraps AudioManager focus calls and turns focus changes into FocusListener events.
 */
public final class AudioFocusHelper
        implements AudioManager.OnAudioFocusChangeListener
{
    AudioManager audioManager;
    FocusListener listener;

    public AudioFocusHelper(Context context, FocusListener listener)
    {
        this.audioManager = ((AudioManager)context.getSystemService("audio"));
        this.listener = listener;
    }

    public final boolean abandonFocus()
    {
        // 1 is AUDIOFOCUS_REQUEST_GRANTED; any other result counts as failure.
        return 1 == this.audioManager.abandonAudioFocus(this);
    }

    public final boolean requestFocus(int durationHint)
    {
        // Stream 3 is STREAM_MUSIC, and durationHint is one of the AUDIOFOCUS_GAIN values.
        return 1 == this.audioManager.requestAudioFocus(this, 3, durationHint);
    }

    @Override
    public final void onAudioFocusChange(int focusChange)
    {
        if (this.listener != null) {
            // 1 is gain, -1 and -2 are permanent and transient loss, and -3 is transient loss
            // allowing ducking. Other values are ignored.
            switch (focusChange)
            {
                case 1:
                    this.listener.onFocusGained();
                    break;
                case -1:
                case -2:
                    this.listener.onFocusLost(false);
                    break;
                case -3:
                    this.listener.onFocusLost(true);
            }
        }
    }
}
