/*
 * Stand-in for com.google.android.gms.ads.LoadAdError of the Google Mobile Ads SDK (not served by the
 * registries). The stand-in never fails a load, so it has no members of its own.
 */
package com.google.android.gms.ads;

/**
 * An error while loading an ad (type only).
 */
public class LoadAdError extends AdError {
}
