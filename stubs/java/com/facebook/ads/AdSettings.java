// Stand-in for Facebook Audience Network (ad services are not rebuilt here): test-device settings.
package com.facebook.ads;

public class AdSettings {
    /** The stand-in serves no real ads, so test devices change nothing. */
    public static void addTestDevice(String deviceHash) {}
}
