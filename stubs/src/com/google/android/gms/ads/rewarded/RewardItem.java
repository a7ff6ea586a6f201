/*
 * Stand-in for com.google.android.gms.ads.rewarded.RewardItem of the Google Mobile Ads SDK (not served by the
 * registries). The app reads none of its members.
 */
package com.google.android.gms.ads.rewarded;

/**
 * The reward a user earned (type only).
 */
public interface RewardItem {
}
