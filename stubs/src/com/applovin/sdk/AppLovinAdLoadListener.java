/*
 * Stand-in for com.applovin.sdk.AppLovinAdLoadListener of the AppLovin SDK (not served by the registries).
 * The app passes only null, so no member is called.
 */
package com.applovin.sdk;

/**
 * Listener of ad loads (type only).
 */
public interface AppLovinAdLoadListener {
}
