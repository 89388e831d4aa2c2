/* Stand-in for the RuStore SDK (no registry serves it): the states of a purchase. */
package ru.rustore.sdk.billingclient.model.purchase;

public enum PurchaseState {
    /** A new purchase, not paid. */
    CREATED,
    /**
     * The real enum has more states, such as CANCELLED and CONSUMED.
     */
    PAID,
    CONFIRMED
}
