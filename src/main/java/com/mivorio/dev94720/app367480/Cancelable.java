package com.mivorio.dev94720.app367480;

public abstract interface Cancelable
{
    /**
     * Same signature as AsyncTask.cancel, so AsyncTask subclasses satisfy it without extra code.
     */
    public abstract boolean cancel(boolean mayInterruptIfRunning);
}
