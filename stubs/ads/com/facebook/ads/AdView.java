// Stand-in for the ad network's SDK: no ad network is reachable here, so no ad is ever served.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/** A banner's place: a plain empty view. */
public class AdView extends View {
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void loadAd() {
    }
}
