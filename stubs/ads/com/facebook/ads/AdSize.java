// Stand-in for the ad network's SDK: no ad network is reachable here, so no ad is ever served.
package com.facebook.ads;

public enum AdSize {
    BANNER_HEIGHT_50
}
