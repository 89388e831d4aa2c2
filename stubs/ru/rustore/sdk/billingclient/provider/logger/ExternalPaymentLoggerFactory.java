/* Stand-in for the RuStore SDK (no registry serves it): makes the client's logger. */
package ru.rustore.sdk.billingclient.provider.logger;

public interface ExternalPaymentLoggerFactory {
    ExternalPaymentLogger create(String tag);
}
