/* Stand-in for the RuStore SDK (no registry serves it): the logger that the app gives the client. */
package ru.rustore.sdk.billingclient.provider.logger;

import kotlin.jvm.functions.Function0;

public interface ExternalPaymentLogger {
    void d(Throwable throwable, Function0<String> message);

    void e(Throwable throwable, Function0<String> message);

    void i(Throwable throwable, Function0<String> message);

    void v(Throwable throwable, Function0<String> message);

    void w(Throwable throwable, Function0<String> message);
}
