/*
 * Handles the result of deleting a cached file. On success the URL's cache flag is cleared, its
 * state is reset to READY and a deletion broadcast is sent. On failure an error message naming the
 * path is broadcast.
 */
package com.mivorio.dev94720.app367480;

final class DeleteCallback
        implements DeleteListener
{
    final String url;
    final String path;
    final AudioCacheService service;

    DeleteCallback(AudioCacheService service, String url, String path)
    {
        this.service = service;
        this.url = url;
        this.path = path;
    }

    @Override
    public final void onDeleteResult(boolean deleted)
    {
        if (deleted)
        {
            this.service.cache.putBoolean(this.url, false);
            this.service.cache.putState(this.url, CacheStatus.READY);
            this.service.broadcastDeleted(this.url, this.path);
        }
        else
        {
            this.service.broadcastErrorMessage(this.url, this.service.getString(R.string.unable_to_delete_file, this.path));
        }
    }
}
