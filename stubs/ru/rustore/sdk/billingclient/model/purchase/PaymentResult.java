/* Stand-in for the RuStore SDK (no registry serves it): the answer to a purchase. */
package ru.rustore.sdk.billingclient.model.purchase;

/**
 * Only Failure exists here; the real PaymentResult also has other outcomes, such as Success and
 * Cancelled.
 */
public abstract class PaymentResult {

    /**
     * The purchase was not paid. The stand-in takes no payment, so it gives this for every
     * purchase it records.
     */
    public static final class Failure extends PaymentResult {
        private final String purchaseId;
        private final String invoiceId;
        private final String orderId;
        private final Integer quantity;
        private final String productId;
        private final boolean sandbox;
        private final Integer errorCode;

        public Failure(String purchaseId, String invoiceId, String orderId, Integer quantity,
                       String productId, boolean sandbox, Integer errorCode) {
            this.purchaseId = purchaseId;
            this.invoiceId = invoiceId;
            this.orderId = orderId;
            this.quantity = quantity;
            this.productId = productId;
            this.sandbox = sandbox;
            this.errorCode = errorCode;
        }

        public String getPurchaseId() {
            return purchaseId;
        }

        public String getOrderId() {
            return orderId;
        }

        public String getProductId() {
            return productId;
        }

        public Integer getErrorCode() {
            return errorCode;
        }

        @Override
        public String toString() {
            return "Failure(purchaseId=" + purchaseId + ", invoiceId=" + invoiceId + ", orderId=" + orderId
                    + ", quantity=" + quantity + ", productId=" + productId + ", sandbox=" + sandbox
                    + ", errorCode=" + errorCode + ")";
        }
    }
}
