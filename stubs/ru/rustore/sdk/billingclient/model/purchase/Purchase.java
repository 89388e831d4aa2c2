/* Stand-in for the RuStore SDK (no registry serves it): a purchase that the store holds. */
package ru.rustore.sdk.billingclient.model.purchase;

public class Purchase {
    /**
     * Six fields only; the real Purchase also carries invoice id, purchase time, amount, currency
     * and more.
     */
    private final String purchaseId;
    private final String productId;
    private final String orderId;
    private final int quantity;
    private final String developerPayload;
    private final PurchaseState purchaseState;

    public Purchase(String purchaseId, String productId, String orderId, int quantity,
                    String developerPayload, PurchaseState purchaseState) {
        this.purchaseId = purchaseId;
        this.productId = productId;
        this.orderId = orderId;
        this.quantity = quantity;
        this.developerPayload = developerPayload;
        this.purchaseState = purchaseState;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getProductId() {
        return productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public PurchaseState getPurchaseState() {
        return purchaseState;
    }

    @Override
    public String toString() {
        return "Purchase(purchaseId=" + purchaseId + ", productId=" + productId + ", orderId=" + orderId
                + ", quantity=" + quantity + ", developerPayload=" + developerPayload
                + ", purchaseState=" + purchaseState + ")";
    }
}
