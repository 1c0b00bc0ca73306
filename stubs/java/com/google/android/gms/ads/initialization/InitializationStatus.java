/*
 * Stand-in for the Google Mobile Ads SDK: not the real SDK, no ad service. The status that
 * MobileAds.initialize hands its listener; it carries nothing.
 */
package com.google.android.gms.ads.initialization;

/**
 * There is no adapter status map, unlike the SDK's.
 */
public class InitializationStatus {}
