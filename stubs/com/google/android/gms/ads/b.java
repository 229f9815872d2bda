/*
 * Stand-in for the ad SDK's ad request, which no package registry serves. It carries nothing:
 * there is no ad network to send it to.
 */
package com.google.android.gms.ads;

public final class b {
    b() {
    }
}
