/* Stand-in for the Google Mobile Ads SDK, which no registry serves: only the members this app calls. No ad ever fills. */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
