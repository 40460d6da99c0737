/*
 * Opens the store page named by the Market26857_sublink string resource, trying Amazon, then an
 * alternate store, then Google Play, as MarketLinks reports which store applies. Each branch
 * passes MarketLinks.openLink an app-scheme link and a web address.
 */
package com.mivorio.dev94720.app367480;

public class Market26857 {
    public void runIntent(android.content.Context context)
    {
    	android.content.Context appContext = context.getApplicationContext();

    	String strSublink = appContext.getResources().getString(R.string.Market26857_sublink);

    	if (MarketLinks.isAmazon())
    	{
	    	String asin = MarketLinks.getAmazonAsin(strSublink);
	    	if (asin.length() > 0)
	    	{
	    		MarketLinks.openLink(context, "amzn://apps/" + asin, "http://www.amazon.com/gp/mas/dl/" + asin);
	    	}
	    	else
	    	{
				android.widget.Toast.makeText(context, R.string.unable_to_open_market_link, android.widget.Toast.LENGTH_SHORT).show();
	    	}
    	}else if (MarketLinks.hasAlternateStore())
    	{
    		String storeId = MarketLinks.resolveStoreId(context, strSublink);
    		// A null or empty resolved ID opens nothing and shows no message, unlike the Amazon
    		// branch's toast.
    		if (storeId != null && !storeId.equals(""))
    		{
    			MarketLinks.openLink(context, storeId, storeId);
    		}
    	}else
    	{
	    	// Only details? and developer? sublinks get apps/ in the web path; details?id=x
	    	// becomes /store/apps/details?id=x, while search?q=y becomes /store/search?q=y.
	    	MarketLinks.openLink(context,"market://" + strSublink,
	    		strSublink.startsWith("details?") || strSublink.startsWith("developer?") ?
	    		"http://play.google.com/store/apps/" + strSublink :
	    		"http://play.google.com/store/" + strSublink);
	    }
    }
}
