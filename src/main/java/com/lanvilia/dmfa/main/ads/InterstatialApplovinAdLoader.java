/*
 * Shows an AppLovin interstitial for appData's activity when one is ready. The constructor
 * initialises the SDK once for each loader, and the lifecycle callbacks do nothing.
 */
package com.lanvilia.dmfa.main.ads;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.lanvilia.dmfa.main.structs.AD;

public class InterstatialApplovinAdLoader extends InterstatitalEmptyAdLoader {
    AD appData;

    public InterstatialApplovinAdLoader(AD appData){
        this.appData=appData;
        AppLovinSdk.initializeSdk(this.appData.mActivity);
    }

    @Override
    public void getInterstatialView() {
        // When no ad is ready, the call returns without showing anything or requesting a load.
        if(AppLovinInterstitialAd.isAdReadyToDisplay(appData.mActivity)) {
            AppLovinInterstitialAd.show(appData.mActivity);
        }
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }
}
