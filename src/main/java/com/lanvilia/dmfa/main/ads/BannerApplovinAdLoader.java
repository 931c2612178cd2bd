/*
 * Builds an AppLovin banner view for the activity held by appData and links it to the host's
 * lifecycle callbacks. getBannerAdview creates the view, starts its first load and keeps it in
 * adView, so onDestroy and onResume act only after that method has run; onPause does nothing.
 */
package com.lanvilia.dmfa.main.ads;

import android.view.View;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.lanvilia.dmfa.main.structs.AD;

public class BannerApplovinAdLoader extends BannerEmptyAdLoader {
    AD appData;
    private AppLovinAdView adView;

    public BannerApplovinAdLoader(AD appData){
        this.appData=appData;
    }

    @Override
    public View getBannerAdview() {
        // Each call builds a new view and replaces the one kept in adView, so only the newest view
        // is later destroyed or reloaded.
        AppLovinSdk sdk = AppLovinSdk.getInstance(appData.mActivity);

        adView = new AppLovinAdView(sdk, AppLovinAdSize.BANNER, appData.mActivity);

        adView.setAdLoadListener(new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {

            }

            @Override
            public void failedToReceiveAd(int errorCode) {

            }
        });
        // The view is returned before any ad arrives, and the empty load listener means that both
        // success and failure go unreported.
        adView.loadNextAd();
        return adView;
    }

    @Override
    public void onDestroy() {
        if (adView!=null){
            adView.destroy();
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {
        if (adView!=null){
            adView.loadNextAd();
        }
    }
}
