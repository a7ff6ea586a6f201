/*
 * Stand-in for com.applovin.sdk.AppLovinAdVideoPlaybackListener of the AppLovin SDK (not served by the
 * registries). The app passes only null, so no member is called.
 */
package com.applovin.sdk;

/**
 * Listener of video playback (type only).
 */
public interface AppLovinAdVideoPlaybackListener {
}
