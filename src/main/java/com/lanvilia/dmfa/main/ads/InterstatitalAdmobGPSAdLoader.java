/*
 * Loads a Google Mobile Ads interstitial on demand and shows it as soon as the load succeeds. If
 * the load fails, it tells the activity to switch from the AdMob interstitial type to the web one.
 * Each getInterstatialView call starts a new asynchronous load, and the result arrives through the
 * callback. The lifecycle methods act only when adviv is non-null.
 */
package com.lanvilia.dmfa.main.ads;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.lanvilia.dmfa.main.ads.structs.AdNetworkInterstatitalTypes;
import com.lanvilia.dmfa.main.structs.AD;

public class InterstatitalAdmobGPSAdLoader implements IInterstatitalAdLoader {
    AdView adviv;

    /**
     * Holds the last loaded interstitial; it is null before any load and after a failed one.
     */
    private InterstitialAd mInterstitialAd;

    AD appData;
    public InterstatitalAdmobGPSAdLoader(AD appData){
        this.appData = appData;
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
        if(adviv!=null) {
            adviv.removeAllViews();
            adviv.setAdListener(null);
            adviv.destroy();
        }
    }
    @Override
    public void getInterstatialView() {
        // No load starts while the activity is finishing, so no callback tries to show an ad over
        // a closing screen.
        if(!appData.mActivity.isFinishing()) {
            AdRequest adRequest = new AdRequest.Builder().build();

            InterstitialAd.load(appData.mActivity, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            // The mInterstitialAd reference will be null until
                            // an ad is loaded.
                            mInterstitialAd = ad;
                            // The ad is shown at once in the callback, so it appears when the load
                            // completes, which can be well after the caller's request.
                            mInterstitialAd.show(appData.mActivity);
                        }
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            mInterstitialAd = null;
                            // This is the fallback chain: an AdMob failure hands over to the web
                            // interstitial, and the web loader can in turn hand over to the empty
                            // type when the device is offline.
                            appData.mActivity.interstatitalNetworkFailed(AdNetworkInterstatitalTypes.interstatitalAdmob, AdNetworkInterstatitalTypes.interstatitalWeb);
                        }
                    });

        }
    }
}
