/*
 * Supplies a Google Mobile Ads banner that is built lazily on the first request, and passes
 * lifecycle calls on to it. getBannerAdview creates and configures the AdView, starts its load
 * once, and returns that same instance on later calls. onResume, onPause and onDestroy do nothing
 * until that first call has created the view.
 */
package com.lanvilia.dmfa.main.ads;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.lanvilia.dmfa.main.structs.AD;

public class BannerAdmobGPSAdLoader implements IBannerAdLoader {
    AdView adviv;

    AD appData;
    public BannerAdmobGPSAdLoader(AD appData){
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
            // The listener is cleared before destroy so no ad callback reaches this loader after
            // teardown.
            adviv.removeAllViews();
            adviv.setAdListener(null);
            adviv.destroy();
        }
    }
    @Override
    public View getBannerAdview() {
        // The view is created only once, so the ad request below runs a single time per loader.
        if(adviv ==null) {
            adviv = new AdView(appData.mActivity);
            adviv.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            adviv.setAdSize(AdSize.SMART_BANNER);
            adviv.setAdListener(new AdListener() {

                @Override
                public void onAdFailedToLoad(LoadAdError error){
                    super.onAdFailedToLoad(error);
                }

            });
            AdRequest adRequest = new AdRequest.Builder().build();
            adviv.loadAd(adRequest);
        }
        return adviv;
    }

}
