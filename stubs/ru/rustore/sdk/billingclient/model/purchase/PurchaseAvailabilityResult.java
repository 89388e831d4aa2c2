/* Stand-in for the RuStore SDK (no registry serves it): whether purchases can be made. */
package ru.rustore.sdk.billingclient.model.purchase;

public abstract class PurchaseAvailabilityResult {

    public static final class Available extends PurchaseAvailabilityResult {
    }

    public static final class Unavailable extends PurchaseAvailabilityResult {
        private final Throwable cause;

        public Unavailable(Throwable cause) {
            this.cause = cause;
        }

        public Throwable getCause() {
            return cause;
        }
    }
}
