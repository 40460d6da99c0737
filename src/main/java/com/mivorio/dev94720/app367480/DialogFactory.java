package com.mivorio.dev94720.app367480;

import android.app.Activity;
import android.app.Dialog;

/**
 * Builds the dialogs the screens share; today the about dialog, shown under id 0.
 */
public final class DialogFactory
{
    private DialogFactory()
    {
    }

    public static Dialog createAboutDialog(Activity activity)
    {
        return new About36956(activity);
    }
}
