/*
 * Checks connectivity when an interstitial is requested. When neither Wi-Fi nor mobile data is
 * connected or connecting, it tells the activity to fall back from the web interstitial type to
 * the empty one. When a network is available, this method does nothing further. The lifecycle
 * methods are empty because the loader holds no view or SDK state.
 */
package com.lanvilia.dmfa.main.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanvilia.dmfa.main.ads.structs.AdNetworkInterstatitalTypes;
import com.lanvilia.dmfa.main.structs.AD;

public class InterstatitalWebAdLoader implements IInterstatitalAdLoader {


    AD appData;
    public InterstatitalWebAdLoader(AD appData){
        this.appData = appData;
        // The field initializer scale = 1 runs first, so the display density read here replaces
        // it.
        scale = this.appData.appRes.getDisplayMetrics().density;
    }
    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    float scale = 1;
    @Override
    public void getInterstatialView() {
        // A finishing activity is not asked to switch interstitial types.
        if(!appData.mActivity.isFinishing()) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) appData.appContext
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo.State wifi = null;
            // A null NetworkInfo means the device lacks that network type, so the state stays null
            // and is treated as offline.
            if(connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)!=null)
                wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            android.net.NetworkInfo.State mobile = null;
            if(connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)!=null)
                mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();

            // For example, Wi-Fi CONNECTED with mobile null counts as online and triggers no
            // fallback. Both null, or both DISCONNECTED, triggers the empty-type fallback.
            if(!(wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING || mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING)){
                // No network: fall back to the empty interstitial
                appData.mActivity.interstatitalNetworkFailed(AdNetworkInterstatitalTypes.interstatitalWeb,AdNetworkInterstatitalTypes.interstatitalEmpty);
            }
        }

    }
}
