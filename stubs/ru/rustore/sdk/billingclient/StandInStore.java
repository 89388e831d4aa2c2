/* Stand-in for the RuStore store behind the SDK (no registry serves either): it lives in memory. */
package ru.rustore.sdk.billingclient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.rustore.sdk.billingclient.model.product.Product;
import ru.rustore.sdk.billingclient.model.purchase.Purchase;
import ru.rustore.sdk.billingclient.model.purchase.PurchaseState;

/**
 * The store's side, shared by every client that the factory makes: the products that the app's
 * console holds, whether the user is signed in, and the purchases made. It takes no payment: a
 * purchase turns PAID only through markPaid, which only a test calls.
 */
public final class StandInStore {
    private static final Set<String> consoleProducts = new LinkedHashSet<>();
    private static final Map<String, Purchase> purchases = new LinkedHashMap<>();
    private static boolean signedIn;
    private static String lastConsoleApplicationId;
    private static int purchaseCount;

    private StandInStore() {
    }

    /**
     * Starts from a clean store: no products, no purchases, nobody signed in and no client made.
     */
    public static synchronized void reset() {
        consoleProducts.clear();
        purchases.clear();
        signedIn = false;
        lastConsoleApplicationId = null;
        purchaseCount = 0;
    }

    public static synchronized void addProduct(String productId) {
        consoleProducts.add(productId);
    }

    public static synchronized void setSignedIn(boolean signedIn) {
        StandInStore.signedIn = signedIn;
    }

    /**
     * For a test's own call only.
     */
    public static synchronized void markPaid(String purchaseId) {
        setState(find(purchaseId), PurchaseState.PAID);
    }

    /**
     * The consoleApplicationId of the last client made, or null while none has been made.
     */
    public static synchronized String lastConsoleApplicationId() {
        return lastConsoleApplicationId;
    }

    static synchronized void clientMade(String consoleApplicationId) {
        lastConsoleApplicationId = consoleApplicationId;
    }

    static synchronized boolean isSignedIn() {
        return signedIn;
    }

    /**
     * A product for each id that the console holds, in the order asked.
     */
    static synchronized List<Product> products(List<String> productIds) {
        List<Product> products = new ArrayList<>();
        for (String productId : productIds) {
            if (consoleProducts.contains(productId)) {
                products.add(new Product(productId));
            }
        }
        return products;
    }

    static synchronized Purchase purchase(String productId, String orderId, int quantity, String developerPayload) {
        if (!consoleProducts.contains(productId)) {
            throw new IllegalArgumentException("Unknown product " + productId);
        }
        Purchase purchase = new Purchase("purchase-" + (++purchaseCount), productId, orderId, quantity,
                developerPayload, PurchaseState.CREATED);
        purchases.put(purchase.getPurchaseId(), purchase);
        return purchase;
    }

    static synchronized List<Purchase> purchases() {
        return new ArrayList<>(purchases.values());
    }

    static synchronized Purchase find(String purchaseId) {
        Purchase purchase = purchases.get(purchaseId);
        if (purchase == null) {
            throw new IllegalArgumentException("Unknown purchase " + purchaseId);
        }
        return purchase;
    }

    /**
     * Only a PAID purchase can be confirmed.
     */
    static synchronized void confirm(String purchaseId) {
        Purchase purchase = find(purchaseId);
        if (purchase.getPurchaseState() != PurchaseState.PAID) {
            throw new IllegalStateException("Purchase " + purchaseId + " is not paid");
        }
        setState(purchase, PurchaseState.CONFIRMED);
    }

    private static void setState(Purchase purchase, PurchaseState state) {
        purchases.put(purchase.getPurchaseId(), new Purchase(purchase.getPurchaseId(), purchase.getProductId(),
                purchase.getOrderId(), purchase.getQuantity(), purchase.getDeveloperPayload(), state));
    }
}
