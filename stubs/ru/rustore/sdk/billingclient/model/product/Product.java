/* Stand-in for the RuStore SDK (no registry serves it): a product that the app's console holds. */
package ru.rustore.sdk.billingclient.model.product;

public class Product {
    /**
     * Only the id is kept; the real SDK's Product also carries price, currency, title, description
     * and more.
     */
    private final String productId;

    public Product(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "Product(productId=" + productId + ")";
    }
}
