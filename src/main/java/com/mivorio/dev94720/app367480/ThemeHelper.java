package com.mivorio.dev94720.app367480;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.actionbarsherlock.app.ActionBar;

import java.util.HashMap;
import java.util.Map;

/**
 * Theme settings of the screens by screen kind ("list", ...): the action bar display options
 * (ActionBar.DISPLAY_* flags) from the theme_setting_keys / theme_setting_values arrays. Values
 * once read are kept by the instance.
 */
public class ThemeHelper
{
    /**
     * Used for a kind the arrays do not name: home icon and title.
     */
    static final int DEFAULT_SETTING = ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE;

    private final Map<String, Integer> settings = new HashMap<String, Integer>();

    public ThemeHelper()
    {
    }

    public synchronized int getSetting(Context context, String key)
    {
        Integer cached = settings.get(key);
        if (cached != null)
        {
            return cached.intValue();
        }

        int value = DEFAULT_SETTING;
        Resources resources = context.getResources();
        String[] keys = resources.getStringArray(R.array.theme_setting_keys);
        TypedArray values = resources.obtainTypedArray(R.array.theme_setting_values);
        try
        {
            for (int i = 0; i < keys.length && i < values.length(); i++)
            {
                if (keys[i].equals(key))
                {
                    value = values.getInt(i, DEFAULT_SETTING);
                    break;
                }
            }
        }
        finally
        {
            values.recycle();
        }

        settings.put(key, Integer.valueOf(value));
        return value;
    }
}
