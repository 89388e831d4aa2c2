/*
 * Runs a RuStoreBillingManager once through its calls against StandInStore and prints each answer
 * without asserting anything. The calls are setup, a product query with one unknown id, a
 * purchase, the owned purchases, that purchase's info, a consume, a returning intent and destroy.
 * The purchase answer arrives through the updates listener, while the purchase queries answer on
 * another thread, so print waits for them.
 */
package com.garbelix.wrapper.sdk.payment.flow.client.rustore.billing;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.rustore.sdk.billingclient.StandInStore;
import ru.rustore.sdk.billingclient.model.purchase.PaymentResult;
import ru.rustore.sdk.billingclient.model.purchase.Purchase;

/**
 * The app's part, on the stand-in store: mvn -B -q test -Dtest=RuStoreBillingExample
 */
@RunWith(RobolectricTestRunner.class)
public class RuStoreBillingExample {

    @Test
    public void run() throws InterruptedException {
        // setup() takes the Activity through create, start and resume, so the manager is handed a
        // live one.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // StandInStore is static and is not reset here, so products and purchases left by earlier
        // tests in the same JVM remain, and purchase ids keep counting from them.
        StandInStore.addProduct("gems_10");
        StandInStore.addProduct("gems_50");
        StandInStore.setSignedIn(true);

        // A one-element array, because the anonymous listener can only write to effectively final
        // locals; initiatePurchaseFlow fills it before it returns.
        PaymentResult[] purchase = new PaymentResult[1];
        // The constructor already runs setup, so "setup finished" prints before any request is
        // made.
        RuStoreBillingManager manager = new RuStoreBillingManager(activity, "2063500000", "game.scheme",
                new RuStoreBillingManager.BillingUpdatesListener() {
                    @Override
                    public void onBillingClientSetupFinished() {
                        System.out.println("setup finished");
                    }

                    @Override
                    public void onBillingClientSetupFail() {
                        System.out.println("setup failed");
                    }

                    @Override
                    public void onPurchasesUpdated(PaymentResult result) {
                        System.out.println("purchase: " + result);
                        purchase[0] = result;
                    }

                    @Override
                    public void onConsumeFinished(String token, int result) {
                        System.out.println("consumed " + token + ": " + result);
                    }
                });

        // Three ids are asked for: only gems_10 and gems_50 come back, in the order asked, and the
        // answer is printed before the call returns.
        manager.querySkuDetailsAsync(Arrays.asList("gems_10", "gems_50", "unknown"),
                (code, message, products) -> System.out.println("products: " + code + " " + products));
        manager.initiatePurchaseFlow("gems_10", "role-1", "payload", "order-1");
        // The cast holds only because StandInStore answers every recorded purchase with a Failure,
        // which still carries the recorded purchase's id.
        String purchaseId = ((PaymentResult.Failure) purchase[0]).getPurchaseId();
        print("owned purchases", listener -> manager.queryPurchases(listener));
        print("purchase info", listener -> manager.getPurchaseInfoById(purchaseId, listener));
        // The purchase is still CREATED, so this confirm fails and onConsumeFinished prints the
        // platform failure code, not 0.
        manager.consumeAsync(purchaseId, "payload");
        // The manager forwards the intent to its billing client, which writes it to the log under
        // the manager's tag.
        manager.onNewIntent(new Intent("game.return"));
        // After destroy the manager has no client, so any later request would end in its
        // invoke-exception codes.
        manager.destroy();
        System.out.println("destroyed");
    }

    /**
     * Purchases are answered on another thread: wait for the answer before going on.
     */
    private static void print(String what, Query query) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        query.run((code, message, purchases) -> {
            System.out.println(what + ": " + code + " " + message + " " + purchases);
            done.countDown();
        });
        // If five seconds pass without an answer, await returns false and the run goes on without
        // that line.
        done.await(5, TimeUnit.SECONDS);
    }

    /**
     * Lets print take a lambda that starts any purchase query with the listener that print
     * supplies.
     */
    private interface Query {
        void run(RuStoreBillingManager.QueryPurchasesListener listener);
    }
}
