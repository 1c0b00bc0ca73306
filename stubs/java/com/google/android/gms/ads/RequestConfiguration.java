/*
 * Stand-in for the Google Mobile Ads SDK: not the real SDK, no ad service. Settings for every ad
 * request; the builder drops them.
 */
package com.google.android.gms.ads;

public class RequestConfiguration {
    public static final String MAX_AD_CONTENT_RATING_G = "G";

    public static class Builder {
        public Builder setMaxAdContentRating(String rating) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
