/*
 * Supplies an AdMob banner view for the host's banner slot. getBannerAdview creates and loads the
 * view only on its first call and returns that same view afterwards. onPause, onResume and
 * onDestroy forward to the view and do nothing before it exists.
 */
package com.lanvilia.dmfa.main.ads;

import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.lanvilia.dmfa.main.structs.AD;

public class BannerMediationAdmobInmobiApplovinAdLoader extends BannerEmptyAdLoader {
    AD appData;
    AdView adviv;
    public BannerMediationAdmobInmobiApplovinAdLoader(AD appData) {
        this.appData = appData;
    }

    @Override
    public View getBannerAdview() {
        if (adviv==null) {
            adviv = new AdView(appData.mActivity);
            // add admob banner id
            adviv.setAdUnitId(this.appData.appPrefs.getString("prefs_ads_banner_admob_id", "ADMOB_BANNER_AD_UNIT_ID"));
            adviv.setAdSize(AdSize.BANNER);
            // The request marks the emulator as a test device, so runs on an emulator receive test
            // ads instead of live ones.
            AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
            adviv.loadAd(adRequest);
        }
        return adviv;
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
