/*
 * STAND-IN for Google Mobile Ads' AdRequest (com.google.android.gms.ads), which is not served
 * here: an empty request made by its Builder.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
