package com.mivorio.dev94720.app367480;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 * Reads the tags of a remote or local audio file, given by its url or path, off the main thread
 * and passes them to the listener unless cancelled.
 */
public final class UriMetadataTask
        extends AsyncTask
        implements CancelableTask
{
    private MetadataListener listener;

    public UriMetadataTask(MetadataListener listener)
    {
        this.listener = listener;
    }

    /**
     * http(s) urls are read over the network, anything else as a file path. A source the
     * retriever cannot open yields AudioMetadata.empty().
     */
    private static AudioMetadata extractMetadata(String location)
    {
        if ((location == null) || (location.length() == 0)) {
            return AudioMetadata.empty();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            String lower = location.toLowerCase(Locale.US);
            if ((lower.startsWith("http://")) || (lower.startsWith("https://"))) {
                retriever.setDataSource(location, new HashMap<String, String>());
            } else if (lower.startsWith("file://")) {
                retriever.setDataSource(Uri.parse(location).getPath());
            } else {
                retriever.setDataSource(location);
            }
            // Same keys as MetadataTask: 7 title, 2 artist (13 album artist as fallback), 1 album,
            // 8 year, 9 duration, 6 genre.
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            if (artist == null) {
                artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            }
            return new AudioMetadataBuilder()
                    .title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .artist(artist)
                    .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                    .build();
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return AudioMetadata.empty();
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
        return extractMetadata((String)params[0]);
    }

    @Override
    protected final void onCancelled()
    {
        this.listener = null;
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        if ((!isCancelled()) && (this.listener != null)) {
            this.listener.onMetadataLoaded((AudioMetadata)result);
        }
    }
}
