/*
 * Wraps AudioManager focus requests for the music stream and turns focus-change events into
 * FocusListener calls. The helper itself is the registered focus listener, so abandonFocus
 * releases exactly what requestFocus registered.
 */
package com.mivorio.dev94720.app367480;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHelper
        implements AudioManager.OnAudioFocusChangeListener
{
    AudioManager audioManager;
    FocusListener listener;

    public AudioFocusHelper(Context context, FocusListener listener)
    {
        // The AudioManager is looked up once here, and the helper keeps no reference to the
        // Context.
        this.audioManager = ((AudioManager)context.getSystemService(Context.AUDIO_SERVICE));
        this.listener = listener;
    }

    public final boolean abandonFocus()
    {
        // Any result other than AUDIOFOCUS_REQUEST_GRANTED counts as failure.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == this.audioManager.abandonAudioFocus(this);
    }

    public final boolean requestFocus(int durationHint)
    {
        // durationHint is one of the AUDIOFOCUS_GAIN values.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint);
    }

    @Override
    public final void onAudioFocusChange(int focusChange)
    {
        // With no listener set, focus changes are dropped.
        if (this.listener != null) {
            // Other values are ignored.
            switch (focusChange)
            {
                case AudioManager.AUDIOFOCUS_GAIN:
                    this.listener.onFocusGained();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                // A transient loss is reported the same way as a permanent one, with canDuck
                // false; only the can-duck variant passes true.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    this.listener.onFocusLost(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    this.listener.onFocusLost(true);
            }
        }
    }
}
