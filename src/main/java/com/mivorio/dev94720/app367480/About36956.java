package com.mivorio.dev94720.app367480;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The about dialog: the app's name and version, a link to the app's store page and one to the
 * maker's other apps (both opened through AboutLinkListener), and a close button.
 */
final class About36956 extends Dialog implements View.OnClickListener
{
    private final Activity activity;

    About36956(Activity activity)
    {
        super(activity);
        this.activity = activity;

        String appName = ActionBarHelper.getAppName(activity, 0);
        setTitle(activity.getString(R.string.about_title, appName));
        setContentView(R.layout.about_dialog);
        setCanceledOnTouchOutside(true);

        TextView nameView = findViewById(R.id.about_app_name);
        if (nameView != null)
        {
            nameView.setText(appName);
        }

        TextView versionView = findViewById(R.id.about_version);
        if (versionView != null)
        {
            String version = getVersionName();
            if (version.length() > 0)
            {
                versionView.setText(activity.getString(R.string.about_version, version));
            }
            else
            {
                versionView.setVisibility(View.GONE);
            }
        }

        View storeLink = findViewById(R.id.about_store_link);
        if (storeLink != null)
        {
            storeLink.setOnClickListener(new AboutLinkListener(this,
                    webUrl(activity.getString(R.string.Market26856_sublink))));
        }

        View webLink = findViewById(R.id.about_web_link);
        if (webLink != null)
        {
            webLink.setOnClickListener(new AboutLinkListener(this,
                    webUrl(activity.getString(R.string.Market26857_sublink))));
        }

        View closeButton = findViewById(R.id.about_close);
        if (closeButton != null)
        {
            closeButton.setOnClickListener(this);
        }
    }

    /**
     * The web page of a store sublink, the same way Market26856 builds its fallback. Example:
     * "developer?id=Mivorio" gives "https://play.google.com/store/apps/developer?id=Mivorio".
     */
    static String webUrl(String sublink)
    {
        if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
        {
            return "https://play.google.com/store/apps/" + sublink;
        }
        return "https://play.google.com/store/" + sublink;
    }

    /**
     * The versionName of the app's manifest, "" when it has none.
     */
    private String getVersionName()
    {
        try
        {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return "";
        }
    }

    /**
     * Shows url with ACTION_VIEW and closes the dialog; a toast tells when no app can show it.
     */
    void openUrl(String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try
        {
            activity.startActivity(intent);
            dismiss();
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(activity, R.string.unable_to_open_link, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The close button.
     */
    @Override
    public void onClick(View view)
    {
        dismiss();
    }
}
