// Stand-in for the ad network's SDK: no ad network is reachable here, so no ad is ever served.
package com.facebook.ads;

public class AdSettings {
    /** Nothing to mark: this stand-in serves no ads, test ads included. */
    public static void addTestDevice(String deviceHash) {
    }
}
