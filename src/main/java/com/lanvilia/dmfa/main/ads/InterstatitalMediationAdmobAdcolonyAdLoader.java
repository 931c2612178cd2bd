/*
 * Configures AdColony from app preferences in the constructor, so that setup is done before any
 * interstitial load this loader starts. Each getInterstatialView call then loads a Google Mobile
 * Ads interstitial asynchronously and shows it from the callback as soon as it arrives. Unlike the
 * plain AdMob interstitial loader, a failed load only clears the stored ad and asks the activity
 * for no fallback type.
 */
package com.lanvilia.dmfa.main.ads;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.jirbo.adcolony.AdColony;
import com.lanvilia.dmfa.main.structs.AD;

public class InterstatitalMediationAdmobAdcolonyAdLoader implements IInterstatitalAdLoader {
    AdView adviv;

    private InterstitialAd mInterstitialAd;

    AD appData;
    public InterstatitalMediationAdmobAdcolonyAdLoader(AD appData){
        this.appData = appData;
        // Uses the same preference keys and defaults as the standalone AdColony loader, and
        // configure runs once per loader instance.
        AdColony.configure(this.appData.mActivity, this.appData.appPrefs.getString("pref_ads_fullscreen_adcolony_options","version:4.40,store:google"), this.appData.appPrefs.getString("pref_ads_fullscreen_adcolony_appid","YOUR_ADCOLONY_APP_ID"), this.appData.appPrefs.getString("pref_ads_fullscreen_adcolony_zoneids", "YOUR_ADCOLONY_ZONE_ID"));
    }
    @Override
    public void onResume() {
        if(adviv!=null)
            adviv.resume();
    }

    @Override
    public void onPause() {
        if(adviv!=null)
            adviv.pause();
    }

    @Override
    public void onDestroy() {
        if(adviv!=null)
            adviv.destroy();
    }
    @Override
    public void getInterstatialView() {
        // A finishing activity gets no new load, so no show is attempted on it.
        if(!appData.mActivity.isFinishing()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(appData.mActivity, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            // The mInterstitialAd reference will be null until
                            // an ad is loaded.
                            mInterstitialAd = ad;
                            // The ad is shown immediately on load rather than kept for later, and
                            // each call loads a new ad.
                            mInterstitialAd.show(appData.mActivity);
                        }
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // Without an interstatitalNetworkFailed call, a failed load leaves
                            // this request with no interstitial and no switch to another network.
                            mInterstitialAd = null;
                        }
                    });

        }
    }
}
