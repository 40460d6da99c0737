/*
 * Runnable that asks AudioService to fetch the stream title for its fixed URL when run.
 */
package com.mivorio.dev94720.app367480;

final class StopUrlTask
        implements Runnable
{
    final AudioService service;
    final String url;

    StopUrlTask(AudioService service, String url)
    {
        this.service = service;
        this.url = url;
    }

    @Override
    public final void run()
    {
        this.service.fetchStreamTitle(this.url);
    }
}
