/* Stand-in for the RuStore SDK (no registry serves it): the billing client, answering from StandInStore. */
package ru.rustore.sdk.billingclient;

import android.content.Intent;

import java.util.List;

import kotlin.Unit;

import ru.rustore.sdk.billingclient.model.product.Product;
import ru.rustore.sdk.billingclient.model.purchase.PaymentResult;
import ru.rustore.sdk.billingclient.model.purchase.Purchase;
import ru.rustore.sdk.billingclient.model.user.UserAuthorizationStatus;
import ru.rustore.sdk.billingclient.provider.logger.ExternalPaymentLogger;
import ru.rustore.sdk.core.tasks.Task;

/**
 * Each request is written to the logger, when the client was made with debug logs, and answered
 * with a task that has already ended.
 */
public class RuStoreBillingClient {
    public static final Companion Companion = new Companion();

    private final ExternalPaymentLogger logger;
    private final UserInfo userInfo = new UserInfo();
    private final Products products = new Products();
    private final Purchases purchases = new Purchases();

    RuStoreBillingClient(ExternalPaymentLogger logger) {
        this.logger = logger;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public Products getProducts() {
        return products;
    }

    public Purchases getPurchases() {
        return purchases;
    }

    /**
     * Takes the app's new intent, its return from a payment screen.
     */
    public void onNewIntent(Intent intent) {
        // Only writes the intent to the log; the real client reads it to carry on a payment that
        // came back from another app.
        log("onNewIntent " + intent);
    }

    private void log(String message) {
        if (logger != null) {
            logger.d(null, () -> message);
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }

    public class UserInfo {
        public Task<UserAuthorizationStatus> getAuthorizationStatus() {
            log("getAuthorizationStatus");
            // Answers from a static flag in StandInStore; the real call asks the RuStore app
            // whether the user is signed in.
            return new Task<>(() -> new UserAuthorizationStatus(StandInStore.isSignedIn()));
        }
    }

    public class Products {
        public Task<List<Product>> getProducts(List<String> productIds) {
            log("getProducts " + productIds);
            return new Task<>(() -> StandInStore.products(productIds));
        }
    }

    public class Purchases {
        /**
         * Records the purchase unpaid and answers with a Failure that carries its ids: the
         * stand-in takes no payment.
         */
        public Task<PaymentResult> purchaseProduct(String productId, String orderId, int quantity,
                                                   String developerPayload) {
            log("purchaseProduct " + productId + " orderId " + orderId);
            return new Task<>(() -> {
                Purchase purchase = StandInStore.purchase(productId, orderId, quantity, developerPayload);
                return new PaymentResult.Failure(purchase.getPurchaseId(), null, orderId, quantity, productId,
                        false, null);
            });
        }

        public Task<List<Purchase>> getPurchases() {
            log("getPurchases");
            return new Task<>(StandInStore::purchases);
        }

        public Task<Unit> confirmPurchase(String purchaseId, String developerPayload) {
            log("confirmPurchase " + purchaseId);
            return new Task<>(() -> {
                StandInStore.confirm(purchaseId);
                return Unit.INSTANCE;
            });
        }

        public Task<Purchase> getPurchaseInfo(String purchaseId) {
            log("getPurchaseInfo " + purchaseId);
            return new Task<>(() -> StandInStore.find(purchaseId));
        }
    }
}
