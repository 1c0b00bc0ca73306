/*
 * Stand-in for the Google Mobile Ads SDK: not the real SDK, no ad service. An ad request; it
 * carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
