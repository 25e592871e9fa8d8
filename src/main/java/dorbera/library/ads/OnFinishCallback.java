/*
 * Callback run once an ad, rate or exit flow has completed.
 */
package dorbera.library.ads;

public interface OnFinishCallback {
    void onFinish();
}
