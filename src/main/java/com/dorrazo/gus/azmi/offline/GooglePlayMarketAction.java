package com.dorrazo.gus.azmi.offline;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class GooglePlayMarketAction {
    
    public void runIntent(Context context) {
        Resources resources = context.getApplicationContext().getResources();
        String result = resources.getString(R.string.Googleplay_1588499111_dc85ef97db_sublink);
        
        if (MarketUtils.isAmazon()){
        	String temp = MarketUtils.toAmazonLink(result);
        	// An empty conversion means no Amazon link could be built, so a toast is shown and
        	// nothing is tracked.
        	if (temp.length()>0){
        		String amazonUrl = "amzn://apps/" + temp;
        		MarketUtils.openLink(context,amazonUrl,"http://www.amazon.com/gp/mas/dl/" + temp);
        		Analytics.trackEvent("Market",amazonUrl,null);
        	}
    		else Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
    		return;
        } else if (MarketUtils.isAlternateMarket()){
            result = MarketUtils.getAlternateMarketLink(context,result);
            // A null or empty alternate link ends the action silently, with no toast.
            if (result != null && !result.equals("")) {
        		MarketUtils.openLink(context,result,result);
        		Analytics.trackEvent("Market",result,null);
            }
            return;
        }

        String marketUrl = "market://" + result;
        if (!result.startsWith("details?") && !result.startsWith("developer?")) {
            if (result.startsWith("dev?")) result = "https://play.google.com/store/apps/" + result;
            else result = "http://play.google.com/store/" + result;
        } else result = "http://play.google.com/store/apps/" + result;
		MarketUtils.openLink(context,marketUrl,result);
		Analytics.trackEvent("Market",marketUrl,null);
	}
}
