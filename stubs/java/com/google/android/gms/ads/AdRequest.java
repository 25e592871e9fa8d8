// Stand-in for Google Mobile Ads (ad services are not rebuilt here): a request and its error codes.
package com.google.android.gms.ads;

public class AdRequest {
    /**
     * The SDK's ERROR_CODE_INTERNAL_ERROR has no counterpart here.
     */
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {}

    public static class Builder {
        /** The stand-in serves no real ads, so test devices change nothing. */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
