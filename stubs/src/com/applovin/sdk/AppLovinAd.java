/*
 * Stand-in for com.applovin.sdk.AppLovinAd of the AppLovin SDK (not served by the registries).
 * Only the type is used by the app.
 */
package com.applovin.sdk;

/**
 * One ad served by the stand-in.
 */
public interface AppLovinAd {
}
