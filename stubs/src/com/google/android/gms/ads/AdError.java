/*
 * Stand-in for com.google.android.gms.ads.AdError of the Google Mobile Ads SDK (not served by the registries).
 * The stand-in never reports an error, so it has no members of its own.
 */
package com.google.android.gms.ads;

/**
 * An ad error (type only).
 */
public class AdError {
}
