// Billing stand-in: no store answers here, so the user counts as unpaid unless a test says otherwise.
package dorbera.library.premium;

public class Premium {
    private static boolean purchased = false;

    public static boolean isPurchased() {
        return purchased;
    }

    /** For tests only. */
    public static void setPurchasedForTest(boolean value) {
        purchased = value;
    }
}
