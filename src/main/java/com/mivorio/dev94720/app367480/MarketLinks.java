package com.mivorio.dev94720.app367480;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store links for Market26856 and Market26857. This build is for one store, the one of
 * "market://" links; the Amazon and alternate-store branches of those classes are not taken.
 */
public final class MarketLinks
{
    /**
     * The store this build is for: "market", "amazon" or "alternate".
     */
    private static final String STORE = "market";

    private MarketLinks()
    {
    }

    public static boolean isAmazon()
    {
        return "amazon".equals(STORE);
    }

    public static boolean hasAlternateStore()
    {
        return "alternate".equals(STORE);
    }

    /**
     * The value of the sublink's "asin=" parameter, up to the next "&"; "" when it has none.
     * Example: "details?asin=B00X&ref=a" gives "B00X".
     */
    public static String getAmazonAsin(String sublink)
    {
        if (sublink == null)
        {
            return "";
        }
        int start = sublink.indexOf("asin=");
        if (start < 0)
        {
            return "";
        }
        start += "asin=".length();
        int end = sublink.indexOf('&', start);
        return end < 0 ? sublink.substring(start) : sublink.substring(start, end);
    }

    /**
     * The store id of a sublink. The sublinks of this build are the store ids themselves.
     */
    public static String resolveStoreId(Context context, String sublink)
    {
        return sublink;
    }

    /**
     * Opens marketUrl; when no app takes it, webUrl; when that fails too, shows
     * unable_to_open_market_link.
     */
    public static void openLink(Context context, String marketUrl, String webUrl)
    {
        if (view(context, marketUrl))
        {
            return;
        }
        if (webUrl != null && !webUrl.equals(marketUrl) && view(context, webUrl))
        {
            return;
        }
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts ACTION_VIEW for url when an app takes it; false when none does.
     */
    static boolean view(Context context, String url)
    {
        if (url == null || url.length() == 0)
        {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (intent.resolveActivity(context.getPackageManager()) == null)
        {
            return false;
        }
        try
        {
            context.startActivity(intent);
            return true;
        }
        catch (ActivityNotFoundException e)
        {
            return false;
        }
    }
}
