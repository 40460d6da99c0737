package com.mivorio.dev94720.app367480;

import android.os.AsyncTask;

/**
 * Reads the title a live stream is playing off the main thread, looking through a few metadata
 * blocks, and passes it with the stream's ICY name as fallback to the listener unless cancelled.
 */
public final class StreamTitleTask
        extends AsyncTask
        implements CancelableTask
{
    /**
     * Servers often send the title only in the first block after it changes, so a few are read.
     */
    private static final int MAX_BLOCKS = 3;

    private StreamTitleListener listener;

    public StreamTitleTask(StreamTitleListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
        return StreamingMetadataTask.readStreamInfo((String)params[0], MAX_BLOCKS);
    }

    @Override
    protected final void onCancelled()
    {
        this.listener = null;
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        StreamInfo info = (StreamInfo)result;
        if ((!isCancelled()) && (this.listener != null)) {
            this.listener.onStreamTitle(info.getCurrentTitle(), info.getName());
        }
    }
}
