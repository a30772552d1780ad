// Stand-in for Google Mobile Ads 19.x (not served): no ad ever loads.
// The AdMob adapter class only keys the network extras of an AdRequest.
package com.google.ads.mediation.admob;

/**
 * Empty here, unlike the SDK's adapter class; it only keys extras.
 */
public final class AdMobAdapter {
}
