/*
 * AsyncTask that reads tags from the first AssetFileDescriptor with MediaMetadataRetriever on a
 * background thread and hands an AudioMetadata to its listener when done. Any failure yields
 * AudioMetadata.empty() instead of an exception. Cancelling the task drops the listener, so no
 * result is delivered.
 */
package com.mivorio.dev94720.app367480;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataTask
        extends AsyncTask
        implements CancelableTask
{
    private MetadataListener listener;

    public MetadataTask(MetadataListener listener)
    {
        this.listener = listener;
    }

    /**
     * Callers must pass at least one descriptor, and only the first is read; a null first
     * descriptor gives the empty result.
     */
    private static AudioMetadata extractMetadata(AssetFileDescriptor... descriptors)
    {
        if (descriptors[0] != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try
            {
                AssetFileDescriptor descriptor = descriptors[0];
                // The offset and length limit reading to the descriptor's slice, which matters for
                // assets packed inside a larger file.
                retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                AudioMetadataBuilder builder = new AudioMetadataBuilder();
                // The album artist stands in for a missing artist.
                return builder.title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)).artist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)).album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)).year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)).duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)).genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch (RuntimeException e) {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    // release runs on both the success and failure paths, because the return
                    // inside the try still passes through finally.
                    retriever.release();
                }
                catch (java.io.IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return AudioMetadata.empty();
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
        return extractMetadata((AssetFileDescriptor[])params);
    }

    @Override
    protected final void onCancelled()
    {
        // Clearing the listener on cancel, together with the isCancelled check in onPostExecute,
        // means a cancelled task never calls back.
        this.listener = null;
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        AudioMetadata metadata = (AudioMetadata)result;
        if ((!isCancelled()) && (this.listener != null)) {
            this.listener.onMetadataLoaded(metadata);
        }
    }
}
