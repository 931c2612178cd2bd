/*
 * Shows AdColony video ads as interstitials, after configuring the SDK in the constructor from app
 * preferences with built-in defaults. Each getInterstatialView call creates and shows a video ad
 * for the configured zone. Activity resume and pause are passed on to AdColony.
 */
package com.lanvilia.dmfa.main.ads;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.lanvilia.dmfa.main.structs.AD;

public class InterstatitalAdcolonyAdLoader implements IInterstatitalAdLoader {
    
    AD appData;
    public InterstatitalAdcolonyAdLoader(AD appData){
        this.appData = appData;
        // When a preference key is absent, each of options, app ID and zone IDs falls back to the
        // second getString argument.
        AdColony.configure(this.appData.mActivity, this.appData.appPrefs.getString("pref_ads_fullscreen_adcolony_options","version:4.40,store:google"), this.appData.appPrefs.getString("pref_ads_fullscreen_adcolony_appid","YOUR_ADCOLONY_APP_ID"), this.appData.appPrefs.getString("pref_ads_fullscreen_adcolony_zoneids", "YOUR_ADCOLONY_ZONE_ID"));
    }
    @Override
    public void onResume() {
        AdColony.resume(appData.mActivity);
    }

    @Override
    public void onPause() {
        AdColony.pause();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void getInterstatialView() {
        // Skipped while the activity is finishing, so no ad is shown over a closing screen.
        if(!appData.mActivity.isFinishing()) {
            // Reads the same zone-ID preference key and default as configure, so the ad targets a
            // zone the SDK was set up with.
            AdColonyVideoAd ad = new AdColonyVideoAd( this.appData.appPrefs.getString("pref_ads_fullscreen_adcolony_zoneids", "YOUR_ADCOLONY_ZONE_ID"));
            ad.show();
        }
    }
}
