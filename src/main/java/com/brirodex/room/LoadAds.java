/*
 * Keeps one shared instance whose method puts a banner ad view, built from the banner id in the
 * app's strings, into a given layout and then starts its load.
 */
package com.brirodex.room;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public class LoadAds {
    private static LoadAds instance;

    /**
     * The first call creates the instance and later calls return that same one; nothing locks, so
     * this relies on being called from one thread.
     */
    public static LoadAds getInstance(Context context) {
        if (instance == null) {
            instance = new LoadAds();
        }
        return instance;
    }

    public void showFacebookBanner(Activity activity, FrameLayout frameLayout) {
        AdView adView = new AdView(activity, activity.getString(R.string.fb_banner), AdSize.BANNER_HEIGHT_50);
        // The view joins the layout before loadAd, so it is in place whatever the load's outcome.
        frameLayout.addView(adView);
        adView.loadAd();
    }
}
