package com.mivorio.dev94720.app367480;

/**
 * Receives the outcome of deleting a cached file.
 */
public interface DeleteListener
{
    void onDeleteResult(boolean deleted);
}
