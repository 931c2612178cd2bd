/*
 * Starts the Google Mobile Ads SDK and builds an AppOpenManager once, when the app process is
 * created. It also creates Google Analytics trackers lazily and caches them by TrackerName.
 * getTracker builds a tracker from the ga_trackingId string resource the first time each enum
 * value is requested, so every TrackerName gets its own Tracker, all with the same ID.
 */
package com.lanvilia.dmfa.main;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.lanvilia.dfma.fcm.AppOpenManager;
import com.tt.android.dm.view.R;

import java.util.HashMap;

public class MainApplication extends MultiDexApplication  {
    /**
     * Held in a static field so the AppOpenManager built in onCreate stays referenced for the life
     * of the process.
     */
    private static AppOpenManager appOpenManager;
    public void onCreate() {
        super.onCreate();
        // The completion callback is empty, so nothing in this class checks or waits on the
        // initialization status.
        MobileAds.initialize(this, new com.google.android.gms.ads.initialization.OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        appOpenManager = new AppOpenManager(this);
    }
    public static int GENERAL_TRACKER = 0;

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }



    HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    /**
     * Synchronized so two threads asking for the same missing TrackerName cannot both create a
     * tracker, since the plain HashMap is not thread-safe.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.getLogger().setLogLevel(0);
            Tracker t = analytics.newTracker(getResources().getString(R.string.ga_trackingId));

            // Advertising ID collection and exception reporting are turned on, and automatic
            // activity tracking is off, so screen views are sent only when callers send them
            // explicitly.
            t.enableAdvertisingIdCollection(true);
            t.enableAutoActivityTracking(false);
            t.enableExceptionReporting(true);

            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }
}
