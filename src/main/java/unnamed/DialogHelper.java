package unnamed;

/**
 * Choice indexes of the two-item confirm that NetUtil.showChoiceDialog shows for
 * BillingController: its list holds 確定 at index 0 and 取消 at index 1.
 */
final class DialogHelper {
    private static int accept;
    private static int decline;

    /** The index of the pre-selected answer, the one that accepts. */
    static void setDefault(int index) {
        accept = index;
    }

    /** The index of the answer that declines. */
    static void setMode(int index) {
        decline = index;
    }

    /**
     * firstValue gives the declining index, secondValue the accepting one; both stay 0 until set.
     */
    static int firstValue() {
        return decline;
    }

    static int secondValue() {
        return accept;
    }
}
