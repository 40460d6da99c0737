/*
 * Opens the store page named by the Market26856_sublink string resource. MarketLinks checks pick
 * the store in a fixed order: an Amazon app link built from the ASIN first, then an alternate
 * store's resolved ID, otherwise a Google Play market link paired with a web address.
 */
package com.mivorio.dev94720.app367480;

public class Market26856 {
    public void runIntent(android.content.Context context)
    {
    	android.content.Context appContext = context.getApplicationContext();

    	String strSublink = appContext.getResources().getString(R.string.Market26856_sublink);

    	if (MarketLinks.isAmazon())
    	{
	    	String asin = MarketLinks.getAmazonAsin(strSublink);
	    	// An empty ASIN means no Amazon link can be built, so only a toast is shown.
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
    		// branch.
    		if (storeId != null && !storeId.equals(""))
    		{
    			MarketLinks.openLink(context, storeId, storeId);
    		}
    	}else
    	{
	    	// The web path gets apps/ only for details? and developer? sublinks: details?id=x maps
	    	// to /store/apps/details?id=x, search?q=y to /store/search?q=y.
	    	MarketLinks.openLink(context,"market://" + strSublink,
	    		strSublink.startsWith("details?") || strSublink.startsWith("developer?") ?
	    		"http://play.google.com/store/apps/" + strSublink :
	    		"http://play.google.com/store/" + strSublink);
	    }
    }
}
