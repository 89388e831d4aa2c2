/* Stand-in for the RuStore SDK (no registry serves it): the availability check. */
package ru.rustore.sdk.billingclient.utils.pub;

import ru.rustore.sdk.billingclient.RuStoreBillingClient;
import ru.rustore.sdk.billingclient.StandInStore;
import ru.rustore.sdk.billingclient.model.purchase.PurchaseAvailabilityResult;
import ru.rustore.sdk.core.tasks.Task;

public final class RuStoreBillingClientExtKt {

    private RuStoreBillingClientExtKt() {
    }

    /**
     * Fails while no client has been made, and is Unavailable when the last client was made
     * without a consoleApplicationId.
     */
    public static Task<PurchaseAvailabilityResult> checkPurchasesAvailability(RuStoreBillingClient.Companion companion) {
        // The companion argument is never read; the real check asks the RuStore app about this
        // device, user and app.
        return new Task<>(() -> {
            String consoleApplicationId = StandInStore.lastConsoleApplicationId();
            if (consoleApplicationId == null) {
                throw new IllegalStateException("No billing client has been made");
            }
            if (consoleApplicationId.isEmpty()) {
                return new PurchaseAvailabilityResult.Unavailable(
                        new IllegalArgumentException("Empty consoleApplicationId"));
            }
            return new PurchaseAvailabilityResult.Available();
        });
    }
}
