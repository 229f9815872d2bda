/*
 * Stand-in for the ad SDK's interstitial ad, which no package registry serves. There is no ad
 * network: loading a request marks the ad loaded, and showing it only logs its ad unit id.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class e {
    private String adUnitId;
    private boolean loaded;

    public e(Context context) {
    }

    /** Keeps the ad unit id. */
    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Loads an ad for the request. */
    public void a(b request) {
        loaded = true;
    }

    /** Whether an ad is loaded. */
    public boolean a() {
        return loaded;
    }

    /** Shows the loaded ad. */
    public void b() {
        Log.i("Ads", "interstitial shown: " + adUnitId);
    }
}
