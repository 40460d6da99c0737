package com.mivorio.dev94720.app367480;

public abstract interface FocusListener
{
    public abstract void onFocusGained();

    /**
     * canDuck is true when playback may continue at lower volume instead of pausing.
     */
    public abstract void onFocusLost(boolean canDuck);
}
