package com.mivorio.dev94720.app367480;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The preference screen (podcast_preferences.xml). Its default play mode decides whether play
 * streams an episode that is not downloaded or downloads it first.
 */
public class PodcastPreferences extends PreferenceActivity
{
    static final String KEY_DEFAULT_PLAY_MODE = "default_play_mode";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    /**
     * The stored PlayMode name from the default shared preferences; STREAM when none or an
     * unknown one is stored.
     */
    public static PlayMode getDefaultPlayMode(Context context)
    {
        String value = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_DEFAULT_PLAY_MODE, PlayMode.STREAM.name());
        if (value == null)
        {
            return PlayMode.STREAM;
        }
        try
        {
            return PlayMode.valueOf(value);
        }
        catch (IllegalArgumentException e)
        {
            return PlayMode.STREAM;
        }
    }
}
