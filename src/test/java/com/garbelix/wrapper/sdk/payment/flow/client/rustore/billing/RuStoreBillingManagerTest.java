/*
 * Robolectric tests of RuStoreBillingManager against StandInStore's in-memory store. setUp clears
 * the static store, puts two products on the console, signs the user in, and builds a manager
 * whose constructor already runs setup. Product queries, purchases and consumes answer before the
 * call returns, so their results are checked right after it. queryPurchases and
 * getPurchaseInfoById answer on another thread, so Purchases waits on a latch. A manager made with
 * an empty console id plays the one whose setup failed.
 */
package com.garbelix.wrapper.sdk.payment.flow.client.rustore.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import ru.rustore.sdk.billingclient.StandInStore;
import ru.rustore.sdk.billingclient.model.product.Product;
import ru.rustore.sdk.billingclient.model.purchase.PaymentResult;
import ru.rustore.sdk.billingclient.model.purchase.Purchase;
import ru.rustore.sdk.billingclient.model.purchase.PurchaseState;

@RunWith(RobolectricTestRunner.class)
public class RuStoreBillingManagerTest {
    /**
     * Any non-empty id makes StandInStore's availability check answer Available; an empty id gives
     * Unavailable and a failed setup.
     */
    private static final String CONSOLE_ID = "2063500000";

    private Activity activity;
    private Updates updates;
    private RuStoreBillingManager manager;

    @Before
    public void setUp() {
        // StandInStore is static and shared by every test in the JVM: reset clears its purchases
        // and restarts the id counter, so each test's first purchase is purchase-1.
        StandInStore.reset();
        StandInStore.addProduct("gems_10");
        StandInStore.addProduct("gems_50");
        StandInStore.setSignedIn(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        updates = new Updates();
        // Construction already runs setup once, which is why setupFinished starts at 1.
        manager = new RuStoreBillingManager(activity, CONSOLE_ID, "game.scheme", updates);
    }

    @Test
    public void setupFinishesForAConsoleIdAndFailsWithoutOne() {
        assertEquals(1, updates.setupFinished);
        // Calling initRuStoreBilling again runs setup a second time and reports it again, so the
        // count goes from 1 to 2.
        manager.initRuStoreBilling();
        assertEquals(2, updates.setupFinished);

        Updates failing = new Updates();
        // With an empty console id, setup fails during construction and
        // onBillingClientSetupFinished is never called.
        new RuStoreBillingManager(activity, "", "game.scheme", failing);
        assertEquals(0, failing.setupFinished);
        assertEquals(1, failing.setupFailed);
    }

    @Test
    public void startServiceConnectionRunsTheRunnableOfTheOutcome() {
        List<String> ran = new ArrayList<>();
        manager.startServiceConnection(() -> ran.add("success"), () -> ran.add("fail"));
        // manager asks first: making notConnectedManager sets StandInStore's last console id to
        // empty, and from then on the availability check answers Unavailable for every client.
        notConnectedManager().startServiceConnection(() -> ran.add("success"), () -> ran.add("fail"));
        assertEquals(Arrays.asList("success", "fail"), ran);
    }

    @Test
    public void querySkuDetailsGivesTheConsoleProductsAskedFor() {
        Products products = new Products();
        // Three ids are asked for: unknown is dropped and the other two come back in the order
        // asked, gems_50 first, not in the order they were put on the console.
        manager.querySkuDetailsAsync(Arrays.asList("gems_50", "unknown", "gems_10"), products);
        // A success carries code 0 and an empty message, not null.
        assertEquals(0, products.code);
        assertEquals("", products.message);
        assertEquals(2, products.list.size());
        assertEquals("gems_50", products.list.get(0).getProductId());
        assertEquals("gems_10", products.list.get(1).getProductId());
    }

    @Test
    public void querySkuDetailsFailsSignedOutOrNotConnected() {
        // Signed out, the product query fails with the manager's platform code.
        StandInStore.setSignedIn(false);
        Products signedOut = new Products();
        manager.querySkuDetailsAsync(Arrays.asList("gems_10"), signedOut);
        assertEquals(RuStoreBillingManager.QUERY_PRODUCTS_FAIL_FOR_PLATFORM_API, signedOut.code);
        // On failure the list is null, not empty.
        assertNull(signedOut.list);

        // Signed back in, so the only thing wrong for the second manager is its failed setup.
        StandInStore.setSignedIn(true);
        Products notConnected = new Products();
        notConnectedManager().querySkuDetailsAsync(Arrays.asList("gems_10"), notConnected);
        assertEquals(RuStoreBillingManager.BILLING_MANAGER_NOT_INITIALIZED, notConnected.code);
    }

    @Test
    public void purchaseIsRecordedAndAnsweredUnpaid() {
        // buy returns the Failure that StandInStore gives for every purchase; its null error code
        // tells it apart from the failures the manager makes itself, which carry one of the
        // manager's codes.
        PaymentResult.Failure failure = buy("gems_10");
        assertEquals("gems_10", failure.getProductId());
        assertEquals("order-gems_10", failure.getOrderId());
        assertNull(failure.getErrorCode());

        Purchases info = new Purchases();
        manager.getPurchaseInfoById(failure.getPurchaseId(), info);
        info.await();
        assertEquals(0, info.code);
        // The purchase is recorded but unpaid, so it stays CREATED.
        assertEquals(PurchaseState.CREATED, info.list.get(0).getPurchaseState());
    }

    @Test
    public void purchaseSignedOutOpensSignInAndUnknownProductGivesNull() {
        StandInStore.setSignedIn(false);
        // Signed out, the manager answers with its own PURCHASE_FAIL_FOR_UNAUTH and starts an
        // ACTION_VIEW intent from the activity, which Robolectric's shadow keeps for
        // getNextStartedActivity.
        manager.initiatePurchaseFlow("gems_10", "role-1", "payload", "order-1");
        assertEquals(RuStoreBillingManager.PURCHASE_FAIL_FOR_UNAUTH,
                (int) ((PaymentResult.Failure) updates.result).getErrorCode());
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertNotNull(signIn);
        assertEquals(Intent.ACTION_VIEW, signIn.getAction());

        StandInStore.setSignedIn(true);
        // Reset so the count covers only the next purchase; updates.result still holds the
        // signed-out Failure until the next call overwrites it.
        updates.resultCount = 0;
        // StandInStore throws for a product that is not on the console; the manager still calls
        // onPurchasesUpdated exactly once, with null.
        manager.initiatePurchaseFlow("unknown", "role-1", "payload", "order-2");
        assertEquals(1, updates.resultCount);
        assertNull(updates.result);
    }

    @Test
    public void queryPurchasesGivesPaidAndConfirmedOnly() {
        // purchase-1 (gems_10) is made PAID, purchase-2 (gems_50) is made PAID and then CONFIRMED,
        // and purchase-3 (gems_10) stays CREATED. Only the first two come back, in purchase order,
        // because StandInStore stores an updated purchase under its old key.
        String paid = buy("gems_10").getPurchaseId();
        String confirmed = buy("gems_50").getPurchaseId();
        buy("gems_10");
        StandInStore.markPaid(paid);
        StandInStore.markPaid(confirmed);
        // Confirming needs PAID, so markPaid has to come before consumeAsync.
        manager.consumeAsync(confirmed, "payload");

        Purchases owned = new Purchases();
        manager.queryPurchases(owned);
        owned.await();
        assertEquals(0, owned.code);
        assertEquals(2, owned.list.size());
        assertEquals(PurchaseState.PAID, owned.list.get(0).getPurchaseState());
        assertEquals(PurchaseState.CONFIRMED, owned.list.get(1).getPurchaseState());
    }

    @Test
    public void queryPurchasesFailsSignedOutOrNotConnected() {
        StandInStore.setSignedIn(false);
        Purchases signedOut = new Purchases();
        manager.queryPurchases(signedOut);
        // The signed-out failure carries the message unAuthorized along with the platform code.
        signedOut.await();
        assertEquals(RuStoreBillingManager.QUERY_PURCHASES_FAIL_FOR_PLATFORM_API, signedOut.code);
        assertEquals("unAuthorized", signedOut.message);

        Purchases notConnected = new Purchases();
        notConnectedManager().queryPurchases(notConnected);
        notConnected.await();
        assertEquals(RuStoreBillingManager.BILLING_MANAGER_NOT_INITIALIZED, notConnected.code);
    }

    @Test
    public void getPurchaseInfoByIdFailsForAnUnknownId() {
        Purchases info = new Purchases();
        // StandInStore throws for an id it never recorded; the manager turns that into
        // QUERY_PURCHASES_FAIL_FOR_PLATFORM_API with a null list.
        manager.getPurchaseInfoById("purchase-404", info);
        info.await();
        assertEquals(RuStoreBillingManager.QUERY_PURCHASES_FAIL_FOR_PLATFORM_API, info.code);
        assertNull(info.list);
    }

    @Test
    public void consumeTellsTheUpdatesListenerAndAcceptsTheTokenAgainAfterAFailure() {
        String token = buy("gems_10").getPurchaseId();
        // The purchase is still CREATED, so StandInStore refuses to confirm it and the updates
        // listener hears the platform failure code.
        manager.consumeAsync(token, "payload");
        assertEquals(Arrays.asList(token + ":" + RuStoreBillingManager.CONFIRM_PURCHASE_FAIL_FOR_PLATFORM_API),
                updates.consumed);

        StandInStore.markPaid(token);
        // Once the purchase is paid, the same token consumes with code 0, so the earlier failure
        // left nothing behind that blocks a retry.
        manager.consumeAsync(token, "payload");
        assertEquals(token + ":0", updates.consumed.get(1));

        Purchases info = new Purchases();
        manager.getPurchaseInfoById(token, info);
        info.await();
        assertEquals(PurchaseState.CONFIRMED, info.list.get(0).getPurchaseState());
    }

    @Test
    public void consumeWithListenerTellsThatListener() {
        String unpaid = buy("gems_10").getPurchaseId();
        String paid = buy("gems_50").getPurchaseId();
        StandInStore.markPaid(paid);
        List<String> consumed = new ArrayList<>();
        // A listener given to consumeAsync gets (code, token), the reverse order of
        // onConsumeFinished's (token, result), and it is told instead of the updates listener, not
        // as well as it.
        manager.consumeAsync(unpaid, "payload", (code, token) -> consumed.add(token + ":" + code));
        manager.consumeAsync(paid, "payload", (code, token) -> consumed.add(token + ":" + code));
        assertEquals(Arrays.asList(unpaid + ":" + RuStoreBillingManager.CONFIRM_PURCHASE_FAIL_FOR_PLATFORM_API,
                paid + ":0"), consumed);
        assertTrue(updates.consumed.isEmpty());
    }

    @Test
    public void onNewIntentReachesTheClientUntilDestroy() {
        // The client writes the intent through the manager's logger, so the line shows up under
        // the manager's tag in Intent's toString form.
        manager.onNewIntent(new Intent("game.return"));
        assertTrue(sdkLines().contains("onNewIntent Intent { act=game.return }"));

        manager.destroy();
        // Counting lines before and after shows that, after destroy, the intent never reaches a
        // client.
        int lines = sdkLines().size();
        manager.onNewIntent(new Intent("game.return"));
        assertEquals(lines, sdkLines().size());
    }

    @Test
    public void destroyLeavesRequestsWithoutAClient() {
        // After destroy there is no client, so each request fails with the invoke-exception code
        // of its kind rather than a platform code.
        manager.destroy();
        Purchases owned = new Purchases();
        manager.queryPurchases(owned);
        owned.await();
        assertEquals(RuStoreBillingManager.QUERY_PURCHASES_FAIL_FOR_INVOKE_EXCEPTION, owned.code);

        List<Integer> codes = new ArrayList<>();
        manager.consumeAsync("purchase-1", "payload", (code, token) -> codes.add(code));
        assertEquals(Arrays.asList(RuStoreBillingManager.CONFIRM_PURCHASE_FAIL_FOR_INVOKE_EXCEPTION), codes);
    }

    @Test
    public void onPurchasesUpdatedHandsTheResultOn() {
        PaymentResult result = new PaymentResult.Failure("p", null, "o", 1, "gems_10", false, null);
        manager.onPurchasesUpdated(result);
        // assertSame: the listener gets the very object passed in, not a copy.
        assertSame(result, updates.result);
    }

    @Test
    public void sdkRequestsAreLoggedUnderTheManagersTag() {
        manager.querySkuDetailsAsync(Arrays.asList("gems_10"), new Products());
        // The client's logger.d call ends up in Log under RuStoreBillingLog at DEBUG level, as the
        // first line logged for that tag shows.
        assertTrue(sdkLines().contains("getProducts [gems_10]"));
        assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("RuStoreBillingLog").get(0).type);
    }

    private RuStoreBillingManager notConnectedManager() {
        // Empty console id: its setup fails, so its requests answer
        // BILLING_MANAGER_NOT_INITIALIZED or run the fail runnable.
        return new RuStoreBillingManager(activity, "", "game.scheme", new Updates());
    }

    private PaymentResult.Failure buy(String productId) {
        // The answer reaches updates before initiatePurchaseFlow returns, so it can be read at
        // once; the cast throws if the answer was null or not a Failure.
        manager.initiatePurchaseFlow(productId, "role-1", "payload", "order-" + productId);
        return (PaymentResult.Failure) updates.result;
    }

    private static List<String> sdkLines() {
        List<String> lines = new ArrayList<>();
        // ShadowLog keeps the Log calls made during the test, so this returns the messages written
        // under the manager's tag, in order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RuStoreBillingLog")) {
            lines.add(item.msg);
        }
        return lines;
    }

    /**
     * Counts each setup outcome and keeps the latest purchase result; consumed holds token:code
     * strings in call order.
     */
    private static class Updates implements RuStoreBillingManager.BillingUpdatesListener {
        int setupFinished;
        int setupFailed;
        int resultCount;
        PaymentResult result;
        final List<String> consumed = new ArrayList<>();

        @Override
        public void onBillingClientSetupFinished() {
            setupFinished++;
        }

        @Override
        public void onBillingClientSetupFail() {
            setupFailed++;
        }

        @Override
        public void onPurchasesUpdated(PaymentResult result) {
            resultCount++;
            this.result = result;
        }

        @Override
        public void onConsumeFinished(String token, int result) {
            consumed.add(token + ":" + result);
        }
    }

    private static class Products implements RuStoreBillingManager.QueryProductsListener {
        /**
         * Stays -1 until an answer arrives, so a query that never answered is not taken for a
         * success, which is 0.
         */
        int code = -1;
        String message;
        List<Product> list;

        @Override
        public void onQueryProductsFinished(int responseCode, String errorMessage, List<Product> skuDetailsList) {
            code = responseCode;
            message = errorMessage;
            list = skuDetailsList;
        }
    }

    /**
     * queryPurchases and getPurchaseInfoById answer on GPCExcutor's thread.
     */
    private static class Purchases implements RuStoreBillingManager.QueryPurchasesListener {
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Set on the answering thread and read by the test thread after await.
         */
        volatile int code = -1;
        volatile String message;
        volatile List<Purchase> list;

        @Override
        public void onQueryPurchasesFinished(int responseCode, String errorMessage, List<Purchase> purchasesList) {
            code = responseCode;
            message = errorMessage;
            list = purchasesList;
            done.countDown();
        }

        /**
         * Fails the test with "no answer" if five seconds pass; an interrupt becomes an
         * AssertionError, so tests need not declare it.
         */
        void await() {
            try {
                assertTrue("no answer", done.await(5, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
