package com.mivorio.dev94720.app367480;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar and options menu handling shared by the screens: display options, background and
 * titles of the bar, and the common options items about, rate and more apps.
 */
public final class ActionBarHelper
{
    /**
     * The id both screens build the about dialog under in onCreateDialog.
     */
    static final int DIALOG_ABOUT = 0;

    /**
     * The podcast screens of this app, in the order of the podcast_class_names array.
     */
    private static final ClassNameProvider PODCAST_CLASSES = new PodcastClassNames();

    private ActionBarHelper()
    {
    }

    /**
     * The theme resource the activity runs with (its own, else the application's); 0 when none
     * is set.
     */
    public static int getThemeId(Context context)
    {
        int themeId = 0;
        if (context instanceof Activity)
        {
            try
            {
                ActivityInfo info = context.getPackageManager().getActivityInfo(
                        ((Activity) context).getComponentName(), 0);
                themeId = info.getThemeResource();
            }
            catch (PackageManager.NameNotFoundException e)
            {
                themeId = 0;
            }
        }
        if (themeId == 0 && context.getApplicationInfo() != null)
        {
            themeId = context.getApplicationInfo().theme;
        }
        return themeId;
    }

    /**
     * Applies the display options (ActionBar.DISPLAY_* flags, see ThemeHelper.getSetting) and,
     * when showUp is true, the "up" arrow on the home icon.
     */
    public static void configure(ActionBar actionBar, boolean showUp, int displayOptions)
    {
        if (actionBar == null)
        {
            return;
        }
        int options = displayOptions & ~ActionBar.DISPLAY_HOME_AS_UP;
        if (showUp)
        {
            options |= ActionBar.DISPLAY_HOME_AS_UP;
        }
        actionBar.setDisplayOptions(options);
        actionBar.setHomeButtonEnabled(showUp);
    }

    /**
     * Lays the app's bar colour over the bar of the given theme. With no theme resolved (0 or
     * -1) the bar keeps the look of its theme.
     */
    public static void setBackground(ActionBar actionBar, int themeId)
    {
        if (actionBar == null || themeId == 0 || themeId == -1)
        {
            return;
        }
        Context context = actionBar.getThemedContext();
        Drawable background = context.getResources().getDrawable(R.drawable.actionbar_background,
                context.getTheme());
        actionBar.setBackgroundDrawable(background);
    }

    /**
     * Brings the bar of a screen that comes back to the front in line with its theme again.
     */
    public static void updateActionBar(ActionBar actionBar, int themeId)
    {
        setBackground(actionBar, themeId);
    }

    /**
     * The application's label (app_name). It is the same under every theme of the app.
     */
    public static String getAppName(Context context, int themeId)
    {
        CharSequence label = null;
        if (context.getApplicationInfo() != null)
        {
            label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        }
        if (label == null || label.length() == 0)
        {
            return context.getString(R.string.app_name);
        }
        return label.toString();
    }

    /**
     * Adds the common items (about, and with includeStoreLinks the store links rate and more
     * apps) after the screen's own.
     */
    public static void addMenuItems(MenuInflater inflater, Menu menu, boolean includeStoreLinks)
    {
        inflater.inflate(R.menu.common_options_menu, menu);
        if (!includeStoreLinks)
        {
            menu.removeItem(R.id.rate);
            menu.removeItem(R.id.more_apps);
        }
    }

    /**
     * Handles home ("up" to the podcast list), about, rate and more apps. Returns false for any
     * other item, and for home on the list itself.
     */
    public static boolean handleMenuItem(Activity activity, MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home)
        {
            if (activity instanceof Podcast8724)
            {
                return false;
            }
            Intent intent = new Intent(activity, Podcast8724.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.finish();
            return true;
        }
        else if (itemId == R.id.about)
        {
            activity.showDialog(DIALOG_ABOUT);
            return true;
        }
        else if (itemId == R.id.rate)
        {
            new Market26856().runIntent(activity);
            return true;
        }
        else if (itemId == R.id.more_apps)
        {
            new Market26857().runIntent(activity);
            return true;
        }
        return false;
    }

    /**
     * The index of the podcast screen className in the app's podcast list, or -1.
     */
    public static int getIdFor(Context context, String className)
    {
        String[] classNames = PODCAST_CLASSES.getClassNamesArray(context);
        if (classNames != null && className != null)
        {
            for (int i = 0; i < classNames.length; i++)
            {
                if (className.equals(classNames[i]))
                {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The title of the podcast with that index; the app name for an index out of range.
     */
    public static String getTitle(Context context, int id)
    {
        String[] titles = context.getResources().getStringArray(R.array.podcast_titles);
        if (id >= 0 && id < titles.length && titles[id] != null && titles[id].length() > 0)
        {
            return titles[id];
        }
        return getAppName(context, 0);
    }

    public static void setTitle(ActionBar actionBar, String title)
    {
        if (actionBar != null)
        {
            actionBar.setTitle(title);
        }
    }

    /**
     * Class names of the app's podcast screens, from the podcast_class_names array.
     */
    static final class PodcastClassNames implements ClassNameProvider
    {
        @Override
        public String[] getClassNamesArray(Context context)
        {
            return context.getResources().getStringArray(R.array.podcast_class_names);
        }
    }
}
