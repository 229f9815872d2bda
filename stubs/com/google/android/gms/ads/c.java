/*
 * Stand-in for the ad SDK's ad request builder, which no package registry serves.
 */
package com.google.android.gms.ads;

public final class c {
    public c() {
    }

    /** Builds the request. */
    public b a() {
        return new b();
    }
}
