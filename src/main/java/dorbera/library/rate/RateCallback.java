package dorbera.library.rate;

/**
 * Told how the rate dialog ended.
 */
public interface RateCallback {
    /**
     * In the tests, four stars or more give onRated and open the store, while three give
     * onDismissed.
     */
    void onRated();
    void onDismissed();
}
