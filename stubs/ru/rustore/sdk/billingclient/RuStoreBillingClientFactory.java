/* Stand-in for the RuStore SDK (no registry serves it): makes billing clients on the stand-in store. */
package ru.rustore.sdk.billingclient;

import android.content.Context;

import ru.rustore.sdk.billingclient.provider.logger.ExternalPaymentLoggerFactory;

public final class RuStoreBillingClientFactory {
    public static final RuStoreBillingClientFactory INSTANCE = new RuStoreBillingClientFactory();

    private RuStoreBillingClientFactory() {
    }

    /**
     * The store remembers the consoleApplicationId of the last client made. The context, the
     * deeplink scheme and the options are not read by the stand-in.
     */
    public RuStoreBillingClient create(Context context, String consoleApplicationId, String deeplinkScheme,
                                       Object options, ExternalPaymentLoggerFactory loggerFactory,
                                       boolean debugLogs) {
        // Kept globally: each create overwrites the id that checkPurchasesAvailability reads,
        // whichever client is asked.
        StandInStore.clientMade(consoleApplicationId);
        return new RuStoreBillingClient(debugLogs && loggerFactory != null
                ? loggerFactory.create("RuStoreBillingClient") : null);
    }
}
