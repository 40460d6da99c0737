package com.mivorio.dev94720.app367480;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * IntentService that makes a track the default ringtone, notification sound or alarm sound: it
 * copies the track's file (an asset below the playlist folder, a local file, or the cached
 * download of a remote file) to the matching public sounds folder, adds the copy to the media
 * store and sets it through RingtoneManager. Answers RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService
{
    static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev94720.app367480.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev94720.app367480.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev94720.app367480.SetRingtoneService.RINGTONE_TYPE";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev94720.app367480.SetRingtoneService.ERROR_MESSAGE";
    static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev94720.app367480.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.mivorio.dev94720.app367480.SetRingtoneService.ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        AudioItem item = (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        String soundsFolder = soundsFolderFor(type);

        if (item == null || item.getUrl() == null || item.getUrl().length() == 0)
        {
            broadcastError(type, getString(R.string.setringtone_error_no_track));
            return;
        }
        if (soundsFolder == null)
        {
            broadcastError(type, getString(R.string.setringtone_error_invalid_type));
            return;
        }
        if (!item.isLocalFile() && !item.isCacheable())
        {
            broadcastError(type, getString(R.string.setringtone_error_not_a_file, item.getTitle()));
            return;
        }
        if (!NetworkUtils.isStorageAvailable())
        {
            broadcastError(type, getString(R.string.error_external_storage_not_available));
            return;
        }

        String url = item.getUrl();
        String assetPath = null;
        File source = null;
        String name;
        if (item.isAsset())
        {
            assetPath = folder != null && folder.length() > 0 ? folder + "/" + url : url;
            name = new File(url).getName();
        } else if (item.getTrackType() == AudioSourceType.FILE)
        {
            source = new File(url);
            name = source.getName();
        } else
        {
            source = new File(new AudioCacheMap().getUrl(url));
            name = URLUtil.guessFileName(url, null, null);
        }
        if (source != null && !source.isFile())
        {
            broadcastError(type, getString(R.string.setringtone_error_not_downloaded, item.getTitle()));
            return;
        }

        // Before Android 10 the copy is made first and added by its path; from 10 the media store
        // makes the file of the row it adds, and the copy is written through the row.
        boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        File target = new File(Environment.getExternalStoragePublicDirectory(soundsFolder), safeName(name));
        try
        {
            if (!scoped)
            {
                target.getParentFile().mkdirs();
                try (InputStream in = assetPath != null ? getAssets().open(assetPath) : new FileInputStream(source);
                     OutputStream out = new FileOutputStream(target))
                {
                    copy(in, out);
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            target.delete();
            broadcastError(type, getString(R.string.setringtone_error_copy, item.getTitle()));
            return;
        }

        Uri uri;
        try
        {
            uri = addToMediaStore(target, soundsFolder, item, type, scoped);
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            uri = null;
        }
        if (uri == null)
        {
            broadcastError(type, getString(R.string.setringtone_error_media_store, item.getTitle()));
            return;
        }
        try
        {
            if (scoped)
            {
                try (InputStream in = assetPath != null ? getAssets().open(assetPath) : new FileInputStream(source);
                     OutputStream out = getContentResolver().openOutputStream(uri))
                {
                    copy(in, out);
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            getContentResolver().delete(uri, null, null);
            broadcastError(type, getString(R.string.setringtone_error_copy, item.getTitle()));
            return;
        }

        try
        {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        catch (RuntimeException e)
        {
            // Refused (no permission to write settings) or failed after the setting was
            // written; the check below tells which.
            e.printStackTrace();
        }
        if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type)))
        {
            broadcastError(type, getString(R.string.setringtone_error_set_default, item.getTitle()));
            return;
        }

        Intent done = new Intent(BROADCAST_RINGTONE_SET);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.setPackage(getPackageName());
        done.putExtra(EXTRA_RINGTONE_TYPE, type);
        sendBroadcast(done);
    }

    /**
     * The public folder for a RingtoneManager type, or null for any other value.
     */
    private static String soundsFolderFor(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * The name with anything but letters, digits, dot, dash and underscore replaced.
     */
    private static String safeName(String name)
    {
        String safe = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (safe.length() == 0 || safe.matches("\\.*"))
            safe = "sound";
        return safe;
    }

    /**
     * Copies in to out; the caller closes both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
    }

    /**
     * Adds the copy to the media store as a sound of the given type, replacing an earlier row
     * for the same file, and returns its content uri (null when the store refuses it). A scoped
     * store is given the file's folder, an older one its path and size.
     */
    private Uri addToMediaStore(File file, String folder, AudioItem item, int type, boolean scoped)
    {
        String path = file.getAbsolutePath();
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = extension == null ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        if (mimeType == null)
            mimeType = "audio/mpeg";

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.getTitle() != null && item.getTitle().length() > 0 ? item.getTitle() : file.getName());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        if (scoped)
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder + "/");
        else
        {
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.SIZE, Long.valueOf(file.length()));
        }
        if (item.getArtist() != null && item.getArtist().length() > 0)
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.getArtist());
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, Boolean.valueOf(type == RingtoneManager.TYPE_RINGTONE));
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, Boolean.valueOf(type == RingtoneManager.TYPE_NOTIFICATION));
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, Boolean.valueOf(type == RingtoneManager.TYPE_ALARM));
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, Boolean.FALSE);

        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try
        {
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        }
        catch (RuntimeException e)
        {
            // An earlier row that can't be removed stays; the new row is added all the same.
            e.printStackTrace();
        }
        return getContentResolver().insert(table, values);
    }

    private void broadcastError(int type, String message)
    {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_RINGTONE_TYPE, type);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }
}
