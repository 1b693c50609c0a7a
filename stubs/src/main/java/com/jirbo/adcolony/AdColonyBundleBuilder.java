// Stand-in for the AdColony AdMob adapter: builds the network extras that name the zone.
package com.jirbo.adcolony;

import android.os.Bundle;

public class AdColonyBundleBuilder {
    private static String zoneId;

    public static void setZoneId(String zoneId) {
        AdColonyBundleBuilder.zoneId = zoneId;
    }

    public static Bundle build() {
        Bundle bundle = new Bundle();
        bundle.putString("zone_id", zoneId);
        return bundle;
    }
}
