// Stand-in for the ad network's SDK: no ad network is reachable here, so no ad is ever served.
package com.facebook.ads;

import android.content.Context;

/** Each load answers the listener, when one is set, that no ad is available. */
public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (listener != null) {
            listener.onError(this, new AdError("No fill: no ad network here"));
        }
    }

    /** Never loaded, so nothing to show. */
    public void show() {
    }
}
