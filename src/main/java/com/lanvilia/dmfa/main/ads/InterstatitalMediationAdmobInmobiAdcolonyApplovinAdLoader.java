/*
 * Configures AdColony and AppLovin at construction, then on each getInterstatialView call loads an
 * AdMob interstitial whose request carries AdColony extras, and shows it as soon as it loads.
 * Every id and option is read from appData.appPrefs by key with a default. The lifecycle methods
 * forward to adviv only when it is non-null.
 */
package com.lanvilia.dmfa.main.ads;

import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAdapter;
import com.jirbo.adcolony.AdColonyBundleBuilder;
import com.lanvilia.dmfa.main.structs.AD;

public class InterstatitalMediationAdmobInmobiAdcolonyApplovinAdLoader extends InterstatitalEmptyAdLoader {

    AD appData;
    AdView adviv;
    public InterstatitalMediationAdmobInmobiAdcolonyApplovinAdLoader(AD appData){
        this.appData=appData;
        // configure adcolony
        AdColony.configure(this.appData.mActivity, this.appData.appPrefs.getString
                        ("prefs_ads_fullscreen_adcolony_options", "version:4.40,store:google"),
                this.appData.appPrefs.getString("prefs_ads_fullscreen_adcolony_appid", "ADCOLONY_APP_ID"),
                this.appData.appPrefs.getString("prefs_ads_fullscreen_adcolony_zoneids", "ADCOLONY_ZONE_ID"));

        // initialize applovin
        AppLovinSdk.initializeSdk(this.appData.mActivity);

    }

    @Override
    public void getInterstatialView() {
        // Each call creates a new interstitial and keeps it in no field, so every call starts its
        // own load and show.
        InterstitialAd ad = new InterstitialAd(appData.mActivity);
        ad.setAdUnitId(this.appData.appPrefs.getString("pref_ads_fullscreen_admob_id", "ADMOB_INTERSTITIAL_AD_UNIT_ID"));
        // The zone id is set on the bundle builder before build() is called on the next line, so
        // the extras bundle carries it.
        AdColonyBundleBuilder.setZoneId (this.appData.appPrefs.getString("prefs_ads_fullscreen_adcolony_zoneids", "ADCOLONY_ZONE_ID"));

        AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdColonyAdapter.class, AdColonyBundleBuilder.build()).build ();
        ad.loadAd(adRequest);
        // The listener calls show from onAdLoaded, so the interstitial appears as soon as loading
        // finishes and needs no further call.
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                ad.show();
            }
        });
    }

    @Override
    public void onDestroy() {
        if (adviv!=null) {
            adviv.destroy();
        }
    }

    @Override
    public void onPause() {
        if (adviv!=null) {
            adviv.pause();
        }
    }

    @Override
    public void onResume() {
        if (adviv!=null) {
            adviv.resume();
        }
    }
}
