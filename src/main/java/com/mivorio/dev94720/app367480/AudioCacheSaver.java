package com.mivorio.dev94720.app367480;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * IntentService that writes an AudioCacheMap to a file in the app's files folder and answers
 * with SAVED or ERROR, each carrying the file name.
 * <p>
 * File format (read back by AudioCacheLoader): the int MAGIC, the int length of the map's
 * marshalled Parcel (AudioCacheMap.writeToParcel), then those bytes, written with
 * DataOutputStream. The file is written beside its final name and then renamed over it, so a
 * failed save keeps the previous file.
 */
public class AudioCacheSaver extends IntentService
{
    static final String BROADCAST_SAVED = "com.mivorio.dev94720.app367480.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev94720.app367480.AudioCacheSaver.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev94720.app367480.extra.AUDIO_CACHE";
    static final String EXTRA_FILENAME = "com.mivorio.dev94720.app367480.extra.FILENAME";
    /**
     * "ACM1": marks a cache file of this format.
     */
    static final int MAGIC = 0x41434d31;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        File file = cacheFile(getFilesDir(), fileName);
        if (file == null || map == null)
        {
            broadcast(BROADCAST_ERROR, fileName);
            return;
        }
        try
        {
            write(map, file);
            broadcast(BROADCAST_SAVED, fileName);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, fileName);
        }
    }

    /**
     * The file of that name in folder, or null for a missing name or one naming another folder.
     */
    static File cacheFile(File folder, String fileName)
    {
        if (fileName == null || fileName.length() == 0 || fileName.indexOf('/') >= 0
                || fileName.indexOf(File.separatorChar) >= 0 || fileName.equals(".") || fileName.equals(".."))
            return null;
        return new File(folder, fileName);
    }

    private static void write(AudioCacheMap map, File file) throws IOException
    {
        byte[] bytes;
        Parcel parcel = Parcel.obtain();
        try
        {
            map.writeToParcel(parcel, 0);
            bytes = parcel.marshall();
        }
        finally
        {
            parcel.recycle();
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(content);
        out.writeInt(MAGIC);
        out.writeInt(bytes.length);
        out.write(bytes);
        writeFile(file, content.toByteArray());
    }

    /**
     * Writes beside the file and renames over it, so a failed write keeps the previous file. The
     * playlist manager saves its list the same way.
     */
    static void writeFile(File file, byte[] data) throws IOException
    {
        File folder = file.getParentFile();
        if (folder != null && !folder.isDirectory() && !folder.mkdirs())
            throw new IOException("Unable to create folder " + folder);
        File temporary = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temporary);
        try
        {
            out.write(data);
        }
        finally
        {
            out.close();
        }
        if (!temporary.renameTo(file))
        {
            temporary.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    private void broadcast(String action, String fileName)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(intent);
    }
}
