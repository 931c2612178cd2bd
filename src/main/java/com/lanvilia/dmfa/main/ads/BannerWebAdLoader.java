/*
 * Returns a new WebView banner on each call, after first checking the Wi-Fi and mobile network
 * states. When neither network is connected or connecting, it tells the activity to switch from
 * the web banner type to the empty one. It also collapses the WebView to zero size and GONE, but
 * still returns it. The lifecycle methods are empty because the loader keeps no view between
 * calls.
 */
package com.lanvilia.dmfa.main.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.lanvilia.dmfa.main.ads.structs.AdNetworkBannerTypes;
import com.lanvilia.dmfa.main.structs.AD;

public class BannerWebAdLoader implements IBannerAdLoader {

    AD appData;
    public BannerWebAdLoader(AD appData){
        this.appData = appData;
        // The field initializer scale = 1 runs before this constructor body, so the display
        // density replaces that default.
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
    public View getBannerAdview() {
        WebView adviv;
        // A new WebView is built on every call, so repeated calls return separate views.
        adviv =new WebView(appData.mActivity);

        ConnectivityManager connectivityManager =
                (ConnectivityManager) appData.appContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo.State wifi = null;
        // getNetworkInfo returns null when the device lacks that network type, so the state stays
        // null and counts as not connected.
        if(connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)!=null)
            wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        android.net.NetworkInfo.State mobile = null;
        if(connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)!=null)
            mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();

        // For example, Wi-Fi DISCONNECTED with mobile CONNECTING passes this check. If both states
        // are null or DISCONNECTED, the fallback runs.
        if(!(wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING || mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING)){
            // No network: hand over to the empty banner and hide this view
            appData.mActivity.bannerNetworkFailed(AdNetworkBannerTypes.bannerWeb, AdNetworkBannerTypes.bannerEmpty);
            adviv.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
            adviv.setVisibility(View.GONE);
        }
        return adviv;
    }

}
