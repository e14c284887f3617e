/* Stand-in for Google Mobile Ads (not served): the AdMob adapter class, used as the key of network extras. */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
