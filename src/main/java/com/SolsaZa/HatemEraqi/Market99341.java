/*
 * Does the same as Market99340, but for the page named by the Market99341_sublink resource. The
 * store is chosen in the same order: Amazon, the alternate store, then Google Play.
 */
package com.SolsaZa.HatemEraqi;

import android.content.Context;
import android.widget.Toast;

public class Market99341 {

	public void runIntent(Context c) {
		String subLink = c.getApplicationContext().getResources().getString(R.string.Market99341_sublink);
		
		// if should use Amazon app store
		if (MarketHelper.shouldUseAmazon()) {
			String appId = MarketHelper.getAmazonAppId(subLink);
			
			// An empty Amazon id shows the unable_to_open_market_link toast and opens nothing.
			if (appId.length() > 0) {
				MarketHelper.openLink(c, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
			} else {
				Toast.makeText(c, R.string.unable_to_open_market_link,
						Toast.LENGTH_SHORT).show();
			}
		}
		// if should use the alternate app store
		else if (MarketHelper.shouldUseAlternateStore()) {
			String url = MarketHelper.getAlternateStoreUrl(c, subLink);
		
			if (url != null && !url.equals("")) {
				MarketHelper.openLink(c, url, url);
			}
		}
		// else assume google play
		else {
			String fullLink = "market://" + subLink;
			// A subLink of "developer?id=n" maps to ".../store/apps/developer?id=n". Any other
			// prefix is appended directly after ".../store/".
			String httpLink = subLink.startsWith("details?") || subLink.startsWith("developer?") ? "http://play.google.com/store/apps/" + subLink : "http://play.google.com/store/" + subLink;
			
			MarketHelper.openLink(c, fullLink, httpLink);
		}
	}	
}
