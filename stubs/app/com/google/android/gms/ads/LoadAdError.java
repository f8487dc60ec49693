/* Stand-in for the Google Mobile Ads SDK, which no registry serves: only the members this app calls. No ad ever fills. */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /** The SDK's code for a request that got no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public LoadAdError(int code, String message) {
        super(code, message);
    }

    public static LoadAdError noFill() {
        // A stub-only factory; the SDK offers no such method.
        return new LoadAdError(ERROR_CODE_NO_FILL, "No fill: the ad stand-in never serves ads.");
    }
}
