package com.mivorio.dev94720.app367480;

/**
 * Completes a delete request for one cached path and reports the outcome.
 */
final class DeleteCallback
        implements DeleteListener
{
    final String path;
    final String name;
    final AudioCacheService service;

    DeleteCallback(AudioCacheService service, String path, String name)
    {
        this.service = service;
        this.path = path;
        this.name = name;
    }

    @Override
    public final void onDeleteResult(boolean deleted)
    {
        if (deleted)
        {
            // The store is updated before the broadcast, so receivers reading it afterwards see
            // the cleared flag and READY state.
            this.service.cache.putBoolean(this.path, false);
            this.service.cache.putState(this.path, CacheStatus.READY);
            this.service.broadcastDeleted(this.path, this.name);
        }
        else
        {
            // On failure the store is left unchanged and only an error naming the file is
            // broadcast.
            this.service.broadcastErrorMessage(this.path, this.service.getString(R.string.unable_to_delete_file, new Object[] { this.name }));
        }
    }
}
