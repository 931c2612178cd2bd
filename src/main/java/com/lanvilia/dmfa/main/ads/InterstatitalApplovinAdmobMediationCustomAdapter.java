/*
 * Serves AppLovin interstitials to AdMob mediation as a custom event in two steps.
 * requestInterstitialAd stores the activity and listener, then loads an ad through the SDK ad
 * service and keeps it in lastAd. showInterstitial later displays that stored ad and reports its
 * showing and hiding. destroy clears all three fields, so load results that arrive afterwards skip
 * the listener and a later show does nothing.
 */
package com.lanvilia.dmfa.main.ads;

import android.app.Activity;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

public class InterstatitalApplovinAdmobMediationCustomAdapter
        implements CustomEventInterstitial {

    /**
     * Set on each request and cleared by destroy; showInterstitial needs both this and mListener
     * to be non-null.
     */
    private Activity mActivity;
    CustomEventInterstitialListener mListener;

    /**
     * Holds the most recently loaded ad; a new request replaces it only if its load succeeds.
     */
    AppLovinAd lastAd;

    @Override
    public void destroy() {
        lastAd  = null;
        mActivity = null;
        mListener = null;
    }

    @Override
    public void requestInterstitialAd(
            final CustomEventInterstitialListener listener,
            final Activity activity,
            String label,
            String serverParameter,
            MediationAdRequest mediationAdRequest,
            Object customEventExtras) {

        this.mActivity = activity;
        this.mListener = listener;

        final AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
        // Both load callbacks read the mListener field rather than the final parameter, which lets
        // destroy silence a load that is still in progress.
        sdk.getAdService().loadNextAd(
                AppLovinAdSize.INTERSTITIAL,
                new AppLovinAdLoadListener() {
                    @Override
                    public void adReceived(AppLovinAd ad) {
                        // The ad is kept so it can be shown later. AdMob is told right away that
                        // it is ready, unless destroy has cleared the listener meanwhile.
                        lastAd = ad;
                        if(mListener != null) mListener.onReceivedAd();
                    }

                    @Override
                    public void failedToReceiveAd(int errorCode) {
                        if(mListener != null) mListener.onFailedToReceiveAd();
                    }
                }
        );
    }

    @Override
    public void showInterstitial() {
        // All three checks must pass. With no loaded ad, or after destroy, the call shows nothing
        // and tells AdMob nothing.
        if(lastAd != null && mActivity != null && mListener != null) {
            final AppLovinInterstitialAdDialog interstitial = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(mActivity), mActivity);
            // Display events are passed on to AdMob as a presented screen when the ad is shown and
            // a dismissed screen when it is hidden.
            interstitial.setAdDisplayListener(new AppLovinAdDisplayListener() {
                @Override
                public void adDisplayed(AppLovinAd appLovinAd) {
                    mListener.onPresentScreen();
                }
                @Override
                public void adHidden(AppLovinAd appLovinAd) {
                    mListener.onDismissScreen();
                }
            });

            interstitial.showAndRender(lastAd);
        }
    }
}
