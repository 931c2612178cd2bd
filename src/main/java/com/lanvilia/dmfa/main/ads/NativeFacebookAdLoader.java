/*
 * Inflates the admob_big layout in the constructor and at once starts loading the Google Mobile
 * Ads AdView found in it under R.id.ad. getNativeAdview returns that same inflated layout every
 * time, whether or not the ad has loaded yet. A successful load calls the activity's
 * nativeAdLoaded, while a failed load is only printed to standard output.
 */
package com.lanvilia.dmfa.main.ads;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.LoadAdError;
import com.lanvilia.dmfa.main.structs.AD;
import com.tt.android.dm.view.R;

public class NativeFacebookAdLoader implements INativeAdLoader {

    RelativeLayout adviv;

    private com.facebook.ads.NativeAd nativeAd;

    private com.google.android.gms.ads.AdView mAdView;

    AD appData;
    public NativeFacebookAdLoader(AD appData){
        this.appData = appData;
        // Inflated with a null parent and attachToRoot false, so the layout stays detached until a
        // caller adds it to a container.
        adviv = (RelativeLayout) LayoutInflater.from(appData.mActivity).inflate(R.layout.admob_big, null,false);
        loadAdMobAd(this.appData);
    }
    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
        // Releases the AdView whose load was started in the constructor.
        if(mAdView != null) {
            mAdView.destroy();
        }
    }
    @Override
    public View getNativeAdview() {
        return adviv;
    }

    private void loadNativeAd(){
    }


    private void loadAdMobAd(AD appData){
        // The layout must contain an AdView with id ad, because a null result here would make the
        // setAdListener call throw.
        mAdView = ((com.google.android.gms.ads.AdView)adviv.findViewById(R.id.ad));
        mAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                System.out.println("***ADS LOADED");
                // This is the only signal the activity receives that the layout from
                // getNativeAdview now holds an ad.
                appData.mActivity.nativeAdLoaded();
            }
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error){
                super.onAdFailedToLoad(error);
                // A failure is only printed, and the activity is not told, so it keeps waiting for
                // nativeAdLoaded.
                System.out.println("***ADS NOT LOADED : "+error);
            }

            @Override
            public void onAdOpened() {}
        });

        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
    }
}
