/*
 * Serves AppLovin banners to the AdMob mediation layer as a custom event. requestBannerAd builds
 * the view, routes its clicks to the AdMob listener, then loads an ad through the SDK ad service
 * and renders it into that view before handing the view to AdMob. destroy calls into that view, so
 * it expects requestBannerAd to have run first.
 */
package com.lanvilia.dmfa.main.ads;

import android.app.Activity;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

public class BannerApplovinAdmobMediationCustomAdapter
        implements CustomEventBanner {

    AppLovinAdView adView;

    @Override
    public void destroy() {
        adView.destroy();
    }

    @Override
    public void requestBannerAd(final CustomEventBannerListener listener,
                                final Activity activity,
                                String label,
                                String serverParameter,
                                AdSize size,
                                MediationAdRequest mediationAdRequest,
                                Object customEventExtra) {

        final AppLovinSdk sdk = AppLovinSdk.getInstance(activity);

        adView = new AppLovinAdView(sdk, AppLovinAdSize.BANNER, activity);

        // One AppLovin click is reported to AdMob as three events in this order: click, screen
        // presented, then leaving the application.
        adView.setAdClickListener(new AppLovinAdClickListener() {
            @Override
            public void adClicked(AppLovinAd ad) {
                listener.onClick();
                listener.onPresentScreen();
                listener.onLeaveApplication();
            }
        });

        // The ad is fetched by the SDK ad service rather than by the view, so it has to be
        // rendered into adView on arrival before the view is passed to AdMob. A failure is
        // reported without the AppLovin error code.
        sdk.getAdService().loadNextAd(
                AppLovinAdSize.BANNER,
                new AppLovinAdLoadListener() {
                    @Override
                    public void adReceived(AppLovinAd ad) {
                        adView.renderAd(ad);
                        listener.onReceivedAd(adView);
                    }

                    @Override
                    public void failedToReceiveAd(int errorCode) {
                        listener.onFailedToReceiveAd();
                    }
                }
        );
    }
}
