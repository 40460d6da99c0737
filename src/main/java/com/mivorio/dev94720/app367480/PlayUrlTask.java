/*
 * Runnable that starts a stream-metadata fetch for its fixed URL on AudioService when run.
 */
package com.mivorio.dev94720.app367480;

final class PlayUrlTask
        implements Runnable
{
    final AudioService service;
    final String url;

    PlayUrlTask(AudioService service, String url)
    {
        this.service = service;
        this.url = url;
    }

    @Override
    public final void run()
    {
        this.service.fetchStreamMetadata(this.url);
    }
}
