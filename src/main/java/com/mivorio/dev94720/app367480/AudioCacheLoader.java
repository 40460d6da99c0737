/*
 * Takes the cache file name from the intent's FILENAME extra, resolves it inside the app's files
 * folder with AudioCacheSaver.cacheFile, and turns the file into an AudioCacheMap with read().
 * Success or failure is broadcast only to this app's package, always echoing the file name so a
 * receiver can match it to its request. read() first checks the MAGIC and the stated payload
 * length that AudioCacheSaver writes, then rebuilds the map from the marshalled Parcel bytes
 * through AudioCacheMap.CREATOR.
 */
package com.mivorio.dev94720.app367480;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * IntentService that reads an AudioCacheMap from a file written by AudioCacheSaver and answers
 * with LOADED, carrying a new map and the file name, or ERROR with the file name. A file that
 * does not exist yet gives an empty map.
 */
public class AudioCacheLoader extends IntentService
{
    static final String BROADCAST_LOADED = "com.mivorio.dev94720.app367480.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_ERROR = "com.mivorio.dev94720.app367480.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        // cacheFile gives null for a null or empty name, "." or "..", or a name containing a
        // separator, and that case ends in ERROR.
        File file = AudioCacheSaver.cacheFile(getFilesDir(), fileName);
        if (file == null)
        {
            broadcastError(fileName);
            return;
        }
        AudioCacheMap map;
        try
        {
            map = file.exists() ? read(file) : new AudioCacheMap();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            broadcastError(fileName);
            return;
        }
        catch (RuntimeException e)
        {
            // A damaged parcel fails while it is read.
            e.printStackTrace();
            broadcastError(fileName);
            return;
        }
        Intent loaded = new Intent(BROADCAST_LOADED);
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.setPackage(getPackageName());
        loaded.putExtra(AudioCacheSaver.EXTRA_AUDIO_CACHE, map);
        loaded.putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName);
        sendBroadcast(loaded);
    }

    private static AudioCacheMap read(File file) throws IOException
    {
        byte[] bytes;
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try
        {
            if (in.readInt() != AudioCacheSaver.MAGIC)
                throw new IOException("Not a cache file: " + file);
            int length = in.readInt();
            // A negative length or one larger than the whole file cannot be a real payload, so a
            // damaged header fails here instead of allocating a huge array; readFully still throws
            // EOFException if fewer bytes remain.
            if (length < 0 || length > file.length())
                throw new IOException("Damaged cache file: " + file);
            bytes = new byte[length];
            in.readFully(bytes);
        }
        finally
        {
            in.close();
        }
        Parcel parcel = Parcel.obtain();
        try
        {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the read position at the end of the data, so it must go back to 0
            // before CREATOR reads the count.
            parcel.setDataPosition(0);
            return (AudioCacheMap) AudioCacheMap.CREATOR.createFromParcel(parcel);
        }
        finally
        {
            parcel.recycle();
        }
    }

    private void broadcastError(String fileName)
    {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName);
        sendBroadcast(intent);
    }
}
