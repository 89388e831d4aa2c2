/*
 * Wraps the RuStore billing client so the rest of the SDK can buy, confirm and look up in-app
 * products through plain listener callbacks. Setup creates the client and runs an asynchronous
 * availability check whose outcome sets mIsServiceConnected and is reported to a
 * BillingUpdatesListener. Every public request is packed into a Runnable and passed to
 * executeServiceRequest, which runs it at once when connected or first repeats the setup. Each
 * request checks that the user is signed in to RuStore where it needs to. It then turns each
 * RuStore task success, task failure or thrown exception into either 0 or one of the integer
 * result codes below.
 */
package com.garbelix.wrapper.sdk.payment.flow.client.rustore.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.garbelix.wrapper.util.GPCExcutor;
import com.garbelix.wrapper.util.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import ru.rustore.sdk.billingclient.RuStoreBillingClient;
import ru.rustore.sdk.billingclient.RuStoreBillingClientFactory;
import ru.rustore.sdk.billingclient.model.product.Product;
import ru.rustore.sdk.billingclient.model.purchase.PaymentResult;
import ru.rustore.sdk.billingclient.model.purchase.Purchase;
import ru.rustore.sdk.billingclient.model.purchase.PurchaseAvailabilityResult;
import ru.rustore.sdk.billingclient.model.purchase.PurchaseState;
import ru.rustore.sdk.billingclient.model.user.UserAuthorizationStatus;
import ru.rustore.sdk.billingclient.provider.logger.ExternalPaymentLogger;
import ru.rustore.sdk.billingclient.provider.logger.ExternalPaymentLoggerFactory;
import ru.rustore.sdk.billingclient.utils.pub.RuStoreBillingClientExtKt;
import ru.rustore.sdk.core.tasks.OnFailureListener;
import ru.rustore.sdk.core.tasks.OnSuccessListener;
import ru.rustore.sdk.core.util.RuStoreUtils;

public class RuStoreBillingManager {
    private static final String TAG = "RuStoreBillingManager";


    /**
     * Result codes passed to listeners; success paths pass 0 instead. The *_PLATFORM_API codes
     * mostly mark a failed RuStore task, but product and purchase queries also use them when the
     * user is not authorized. The *_INVOKE_EXCEPTION codes mark an exception thrown while issuing
     * the call.
     */
    public static final int CONFIRM_PURCHASE_FAIL_FOR_PLATFORM_API = 959992;
    public static final int PURCHASE_FAIL_FOR_PLATFORM_API = 959991;
    public static final int QUERY_PRODUCTS_FAIL_FOR_PLATFORM_API = 959998;
    public static final int QUERY_PURCHASES_FAIL_FOR_PLATFORM_API = 959994;
    public static final int PURCHASE_FAIL_FOR_UNAUTH = 959990;

    /**
     * BILLING_MANAGER_NOT_INITIALIZED is reported when a query finds mIsServiceConnected false.
     * QUERY_PURCHASES_FAIL_FOR_EXCUTE_QUERY_TASK_EXCEPTION is reported when handing the query to
     * GPCExcutor throws.
     */
    public static final int BILLING_MANAGER_NOT_INITIALIZED = 959999;
    public static final int QUERY_PURCHASES_FAIL_FOR_EXCUTE_QUERY_TASK_EXCEPTION = 959996;
    public static final int QUERY_PURCHASES_FAIL_FOR_INVOKE_EXCEPTION = 959995;
    public static final int QUERY_PRODUCTS_FAIL_FOR_INVOKE_EXCEPTION = 959997;
    public static final int CONFIRM_PURCHASE_FAIL_FOR_INVOKE_EXCEPTION = 959993;

    /**
     * Written only by the setup callbacks and the setup catch block. It is true after an Available
     * or any other non-Unavailable result, and false after Unavailable, a failed check or an
     * exception.
     */
    private boolean mIsServiceConnected;
    private final BillingUpdatesListener mBillingUpdatesListener;
    private final Activity mActivity;

    /**
     * Replaced by a new instance on every setup run and set to null by destroy.
     */
    private RuStoreBillingClient mBillingClient;

    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    /**
     * Tokens whose confirmation was started by the listener-less consumeAsync and has not yet
     * finished. The set is created on that method's first call.
     */
    private Set<String> mTokensToBeConsumed;

    /**
     * Kept, together with deeplinkScheme, so that setup can be repeated later with the same
     * arguments by initRuStoreBilling() and startServiceConnection.
     */
    private String consoleApplicationId;
    private String deeplinkScheme;

    /**
     * Handed to the client factory at each setup, so SDK log output goes through
     * RuStorePaymentLogger.
     */
    final ExternalPaymentLoggerFactory externalPaymentLoggerFactory =
            new RuStorePaymentExternalPaymentLoggerFactory();

    /**
     * Passed as the last argument of the client factory on every setup.
     */
    final boolean debugLogs = true;

    public RuStoreBillingManager(Activity activity, String consoleApplicationId, String deeplinkScheme,
                                 BillingUpdatesListener listener) {
        LogUtils.d(TAG, "Creating Billing client.");
        this.mActivity = activity;
        this.consoleApplicationId = consoleApplicationId;
        this.deeplinkScheme = deeplinkScheme;
        this.mBillingUpdatesListener = listener;
        // Setup starts straight from the constructor. Its outcome reaches the listener later
        // through onBillingClientSetupFinished or onBillingClientSetupFail.
        initRuStoreBilling();
    }

    public void initRuStoreBilling() {
        // Public way to redo setup with the stored arguments and the constructor's listener, which
        // gets the setup callbacks again.
        initRuStoreBilling(mActivity, consoleApplicationId, deeplinkScheme, mBillingUpdatesListener);
    }

    private void initRuStoreBilling(Activity activity, String consoleApplicationId,
                                    String deeplinkScheme, BillingUpdatesListener listener) {
        try {
            // A fresh client is built on every call and replaces the previous reference.
            mBillingClient = RuStoreBillingClientFactory.INSTANCE.create(activity, consoleApplicationId, deeplinkScheme,
                    null, externalPaymentLoggerFactory, debugLogs);
            LogUtils.d(TAG, "Starting setup.");
            // The check runs asynchronously, so mIsServiceConnected keeps its old value until a
            // callback fires. Requests made before then go through the reconnect path in
            // executeServiceRequest.
            RuStoreBillingClientExtKt.checkPurchasesAvailability(RuStoreBillingClient.Companion).addOnSuccessListener(new OnSuccessListener<PurchaseAvailabilityResult>() {
                @Override
                public void onSuccess(PurchaseAvailabilityResult result) {
                    if (result instanceof PurchaseAvailabilityResult.Available) {
                        LogUtils.d(TAG, "featureAvailabilityResult instanceof FeatureAvailabilityResult.Available");
                        mIsServiceConnected = true;
                        listener.onBillingClientSetupFinished();
                    } else if (result instanceof PurchaseAvailabilityResult.Unavailable) {
                        LogUtils.d(TAG, "featureAvailabilityResult !instanceof FeatureAvailabilityResult.Available");
                        ((PurchaseAvailabilityResult.Unavailable) result).getCause();
                        mIsServiceConnected = false;
                        listener.onBillingClientSetupFail();
                    } else {
                        // Any result that is neither Available nor Unavailable is treated like
                        // Available: the manager counts as connected.
                        LogUtils.d(TAG, "featureAvailabilityResult instanceof FeatureAvailabilityResult.Unknown");
                        mIsServiceConnected = true;
                        listener.onBillingClientSetupFinished();
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Throwable throwable) {
                    throwable.printStackTrace();
                    mIsServiceConnected = false;
                    listener.onBillingClientSetupFail();
                }
            });
        } catch (Exception e) {
            // A synchronous exception, for example from the factory, is reported the same way as a
            // failed availability check.
            e.printStackTrace();
            mIsServiceConnected = false;
            listener.onBillingClientSetupFail();
        }
    }

    /**
     * Forwards the result unchanged. Internal failure paths call this with null, so listeners must
     * accept a null PaymentResult.
     */
    public void onPurchasesUpdated(PaymentResult result) {
        LogUtils.i(TAG, "onPurchasesUpdated:" + result);

        mBillingUpdatesListener.onPurchasesUpdated(result);
    }

    /*
     * Start a purchase flow
     */
    public void initiatePurchaseFlow(String skuId, String gameRoleId, String developPayload,
                                     String orderNumber) {
        // Deferred so that executeServiceRequest can run it now or after reconnecting.
        // startPurchaseFlow takes developPayload before gameRoleId, hence the swapped order here.
        Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {
                startPurchaseFlow(skuId, developPayload, gameRoleId, orderNumber);
            }
        };

        executeServiceRequest(purchaseFlowRequest);
    }

    private void startPurchaseFlow(String skuId, String developPayload, String gameRoleId,
                                   String orderNumber) {
        LogUtils.d(TAG, "orderNumber:" + orderNumber);

        // Authorization is checked first. A signed-in user goes on to the purchase; otherwise the
        // caller gets a failure result and the RuStore sign-in screen is opened.
        mBillingClient.getUserInfo().getAuthorizationStatus()
                .addOnSuccessListener(new OnSuccessListener<UserAuthorizationStatus>() {
                    @Override
                    public void onSuccess(UserAuthorizationStatus userAuthorizationStatus) {
                        if (userAuthorizationStatus != null && userAuthorizationStatus.getAuthorized()) {
                            // Always buys a quantity of 1, with orderNumber and developPayload
                            // passed through to RuStore.
                            mBillingClient.getPurchases()
                                    .purchaseProduct(skuId, orderNumber, 1, developPayload)
                                    .addOnSuccessListener(new OnSuccessListener<PaymentResult>() {
                                        @Override
                                        public void onSuccess(PaymentResult result) {
                                            // The PaymentResult from RuStore goes straight to the
                                            // listener, whether it is a success or a failure
                                            // variant.
                                            mBillingUpdatesListener.onPurchasesUpdated(result);
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Throwable throwable) {
                                            throwable.printStackTrace();
                                            onPurchasesUpdated(null);
                                        }
                                    });
                        } else {
                            // The Failure carries only PURCHASE_FAIL_FOR_UNAUTH; its other fields
                            // are null.
                            onPurchasesUpdated(new PaymentResult.Failure(null, null, null, null, null, false, PURCHASE_FAIL_FOR_UNAUTH));
                            // The purchase is not retried after sign-in; the caller has to start a
                            // new purchase flow.
                            RuStoreUtils.INSTANCE.openRuStoreAuthorization(mActivity);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Throwable throwable) {
                        throwable.printStackTrace();
                        // A failed authorization lookup is reported as a null result, like a
                        // failed purchase task.
                        onPurchasesUpdated(null);
                    }
                });
    }


    /**
     * Returns the Activity passed to the constructor.
     */
    public Context getContext() {
        return mActivity;
    }

    public void destroy() {
        LogUtils.d(TAG, "Destroying the manager.");
        // After this, onNewIntent does nothing until a new setup builds another client.
        if (mBillingClient != null) {
            mBillingClient = null;
        }
    }


    /**
     * 应该在appActivity中的onNewIntent中调用，将 {@link Intent} 实例解析给RuStore SDK。
     */
    public void onNewIntent(Intent intent) {
        LogUtils.d(TAG, "onNewIntent：" + intent);
        if (mBillingClient != null) {
            // Passes the Intent to the current client so RuStore can handle the deeplink return
            // from payment.
            mBillingClient.onNewIntent(intent);
        }
    }

    public void querySkuDetailsAsync(List<String> skuList, QueryProductsListener listener) {
        Runnable skuDetailsRequest = new Runnable() {
            @Override
            public void run() {
                // executeServiceRequest also runs this request after a failed reconnect, and this
                // check turns that case into BILLING_MANAGER_NOT_INITIALIZED.
                if (!mIsServiceConnected) {
                    listener.onQueryProductsFinished(BILLING_MANAGER_NOT_INITIALIZED, "!mIsServiceConnected", null);
                    return;
                }

                for (String sku : skuList) {
                    LogUtils.d(TAG, "querySkuDetailsAsync sku:" + sku);
                }
                try {
                    // Product details are requested only for a signed-in user. Otherwise the
                    // listener gets QUERY_PRODUCTS_FAIL_FOR_PLATFORM_API with an empty message and
                    // a null list.
                    mBillingClient.getUserInfo().getAuthorizationStatus()
                            .addOnSuccessListener(new OnSuccessListener<UserAuthorizationStatus>() {
                                @Override
                                public void onSuccess(UserAuthorizationStatus userAuthorizationStatus) {
                                    if (userAuthorizationStatus != null && userAuthorizationStatus.getAuthorized()) {
                                        mBillingClient.getProducts()
                                                .getProducts(skuList)
                                                .addOnSuccessListener(new OnSuccessListener<List<Product>>() {
                                                    @Override
                                                    public void onSuccess(List<Product> products) {
                                                        LogUtils.d(TAG, "querySkuDetailsAsync onSuccess");
                                                        // On success the code is 0, the message is empty,
                                                        // and the list is the one RuStore returned.
                                                        listener.onQueryProductsFinished(0, "", products);
                                                    }
                                                }).addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(Throwable throwable) {
                                                        throwable.printStackTrace();
                                                        listener.onQueryProductsFinished(QUERY_PRODUCTS_FAIL_FOR_PLATFORM_API, throwable.getMessage(), null);
                                                    }
                                                });

                                    } else {
                                        listener.onQueryProductsFinished(QUERY_PRODUCTS_FAIL_FOR_PLATFORM_API, "", null);

                                    }
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Throwable throwable) {
                                    throwable.printStackTrace();
                                    listener.onQueryProductsFinished(QUERY_PRODUCTS_FAIL_FOR_PLATFORM_API, "", null);
                                }
                            });
                } catch (Exception e) {
                    // Only catches exceptions thrown while issuing the calls. Task failures arrive
                    // through the failure listeners above instead.
                    LogUtils.e(TAG, "querySkuDetailsAsync!", e);
                    listener.onQueryProductsFinished(QUERY_PRODUCTS_FAIL_FOR_INVOKE_EXCEPTION, e.getMessage(), null);

                }
            }
        };

        executeServiceRequest(skuDetailsRequest);
    }


    /**
     * Variant with its own listener. It keeps no duplicate tracking and reports back with the
     * token, 0 on success or a CONFIRM_PURCHASE_FAIL code.
     */
    public void consumeAsync(String purchaseToken, String developerPayload, ConsumePurchaseListener listener) {
        LogUtils.i(TAG, "consumeAsync other:" + purchaseToken);

        Runnable consumeRequest = new Runnable() {
            @Override
            public void run() {
                try {
                    // Asks RuStore to confirm the purchase identified by the token, with the
                    // developer payload.
                    mBillingClient.getPurchases()
                            .confirmPurchase(purchaseToken, developerPayload)
                            .addOnSuccessListener(new OnSuccessListener<Unit>() {
                                @Override
                                public void onSuccess(Unit unit) {
                                    listener.onConsumePurchaseFinished(0, purchaseToken);
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Throwable throwable) {
                                    throwable.printStackTrace();
                                    listener.onConsumePurchaseFinished(CONFIRM_PURCHASE_FAIL_FOR_PLATFORM_API, purchaseToken);
                                }
                            });
                } catch (Exception e) {
                    LogUtils.e(TAG, "consumeAsync other!!", e);
                    listener.onConsumePurchaseFinished(CONFIRM_PURCHASE_FAIL_FOR_INVOKE_EXCEPTION, purchaseToken);

                }
            }
        };

        executeServiceRequest(consumeRequest);
    }


    /**
     * Handle a consumption.
     */
    public void consumeAsync(String purchaseToken, String developerPayload) {
        // Skip tokens that are already being confirmed
        if (this.mTokensToBeConsumed == null) {
            // Created on first use. An empty set cannot hold a duplicate, so the contains check is
            // needed only on later calls.
            this.mTokensToBeConsumed = new HashSet<>();
        } else if (this.mTokensToBeConsumed.contains(purchaseToken)) {
            LogUtils.i(TAG, "Token was already scheduled to be consumed - skipping...");
            // Example: consumeAsync("t1", p) called twice before the first confirmation finishes
            // returns here on the second call, so only one onConsumeFinished("t1", ...) arrives.
            return;
        }
        // Recorded before the request runs, so a repeat call is skipped even while a reconnect is
        // still pending.
        this.mTokensToBeConsumed.add(purchaseToken);

        LogUtils.i(TAG, "consumeAsync:" + purchaseToken);
        Runnable consumeRequest = new Runnable() {
            @Override
            public void run() {
                try {
                    mBillingClient.getPurchases()
                            .confirmPurchase(purchaseToken, developerPayload)
                            .addOnSuccessListener(new OnSuccessListener<Unit>() {
                                @Override
                                public void onSuccess(Unit unit) {
                                    // Consume success
                                    mTokensToBeConsumed.remove(purchaseToken);
                                    // Reported through the constructor's listener, with 0 meaning
                                    // success.
                                    mBillingUpdatesListener.onConsumeFinished(purchaseToken, 0);
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Throwable throwable) {
                                    throwable.printStackTrace();
                                    //Consume fail
                                    mTokensToBeConsumed.remove(purchaseToken);
                                    // The token was removed above, so a later call can try to
                                    // confirm it again.
                                    mBillingUpdatesListener.onConsumeFinished(purchaseToken, CONFIRM_PURCHASE_FAIL_FOR_PLATFORM_API);
                                }
                            });
                } catch (Exception e) {
                    LogUtils.e(TAG, "consumeAsync!!", e);
                    //Consume fail
                    mTokensToBeConsumed.remove(purchaseToken);
                    // The same removal applies here, so a token whose call threw can also be
                    // submitted again.
                    mBillingUpdatesListener.onConsumeFinished(purchaseToken, CONFIRM_PURCHASE_FAIL_FOR_INVOKE_EXCEPTION);
                }
            }
        };

        executeServiceRequest(consumeRequest);
    }

    /**
     * Keeps only purchases in state PAID or CONFIRMED, in their original order. Example: three
     * purchases in states PAID, CONFIRMED and any other state give a list of the first two.
     */
    private List<Purchase> getPaidPurchase(List<Purchase> purchases) {
        List<Purchase> paidPurchases = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == PurchaseState.PAID || purchase.getPurchaseState() == PurchaseState.CONFIRMED) {
                paidPurchases.add(purchase);
            }
        }

        return paidPurchases;
    }

    /**
     * Query purchases
     */
    public void queryPurchases(QueryPurchasesListener listener) {
        // The inner request does the actual work: it checks authorization, fetches purchases and
        // filters them.
        Runnable executeRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtils.i(TAG, "getUserInfo");
                    mBillingClient.getUserInfo().getAuthorizationStatus()
                            .addOnSuccessListener(new OnSuccessListener<UserAuthorizationStatus>() {
                                @Override
                                public void onSuccess(UserAuthorizationStatus userAuthorizationStatus) {
                                    if (userAuthorizationStatus != null && userAuthorizationStatus.getAuthorized()) {
                                        LogUtils.i(TAG, "getPurchases");
                                        mBillingClient.getPurchases()
                                                .getPurchases()
                                                .addOnSuccessListener(new OnSuccessListener<List<Purchase>>() {
                                                    @Override
                                                    public void onSuccess(List<Purchase> purchases) {
                                                        // The listener gets only paid or confirmed
                                                        // purchases, never the raw list.
                                                        listener.onQueryPurchasesFinished(0, "", getPaidPurchase(purchases));
                                                    }
                                                }).addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(Throwable throwable) {
                                                        listener.onQueryPurchasesFinished(QUERY_PURCHASES_FAIL_FOR_PLATFORM_API, throwable.getMessage(), null);
                                                    }
                                                });

                                    } else {
                                        LogUtils.i(TAG, "getPurchases1");
                                        // An unauthorized user gets the platform code with the
                                        // message "unAuthorized" and a null list.
                                        listener.onQueryPurchasesFinished(QUERY_PURCHASES_FAIL_FOR_PLATFORM_API, "unAuthorized", null);
                                    }
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Throwable throwable) {
                                    LogUtils.i(TAG, "getPurchases2");
                                    throwable.printStackTrace();
                                    listener.onQueryPurchasesFinished(QUERY_PURCHASES_FAIL_FOR_PLATFORM_API, throwable.getMessage(), null);
                                }
                            });
                } catch (Exception e) {
                    LogUtils.e(TAG, "queryPurchases(INAPP)!", e);
                    listener.onQueryPurchasesFinished(QUERY_PURCHASES_FAIL_FOR_INVOKE_EXCEPTION, e.getMessage(), null);
                }
            }
        };

        // The outer request is what executeServiceRequest runs. It checks the connection flag,
        // then hands the inner request to GPCExcutor; if handing it over throws, it reports
        // QUERY_PURCHASES_FAIL_FOR_EXCUTE_QUERY_TASK_EXCEPTION.
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                try {
                    if (mIsServiceConnected) {
                        GPCExcutor.instance().execute(executeRunnable);
                    } else {
                        listener.onQueryPurchasesFinished(BILLING_MANAGER_NOT_INITIALIZED, "!mIsServiceConnected", null);
                    }
                } catch (Exception e) {
                    listener.onQueryPurchasesFinished(QUERY_PURCHASES_FAIL_FOR_EXCUTE_QUERY_TASK_EXCEPTION, e.getMessage(), null);
                }

            }
        };

        executeServiceRequest(queryToExecute);
    }


    /**
     * Uses the same two-stage scheduling as queryPurchases but has no authorization check. The
     * single purchase is wrapped in a list so QueryPurchasesListener can be reused.
     */
    public void getPurchaseInfoById(String id, QueryPurchasesListener listener) {
        Runnable executeRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    mBillingClient.getPurchases()
                            .getPurchaseInfo(id)
                            .addOnSuccessListener(new OnSuccessListener<Purchase>() {
                                @Override
                                public void onSuccess(Purchase purchase) {
                                    // A one-element list, so callers read the result the same way
                                    // as a queryPurchases result.
                                    List<Purchase> purchases = new ArrayList<>();
                                    purchases.add(purchase);
                                    listener.onQueryPurchasesFinished(0, "", purchases);
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Throwable throwable) {
                                    // Process an error.
                                    listener.onQueryPurchasesFinished(QUERY_PURCHASES_FAIL_FOR_PLATFORM_API, throwable.getMessage(), null);
                                }
                            });
                } catch (Exception e) {
                    LogUtils.e(TAG, "queryPurchases(INAPP)!", e);
                    listener.onQueryPurchasesFinished(QUERY_PURCHASES_FAIL_FOR_INVOKE_EXCEPTION, e.getMessage(), null);
                }
            }
        };

        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                try {
                    if (mIsServiceConnected) {
                        GPCExcutor.instance().execute(executeRunnable);
                    } else {
                        listener.onQueryPurchasesFinished(BILLING_MANAGER_NOT_INITIALIZED, "!mIsServiceConnected", null);
                    }
                } catch (Exception e) {
                    listener.onQueryPurchasesFinished(QUERY_PURCHASES_FAIL_FOR_EXCUTE_QUERY_TASK_EXCEPTION, e.getMessage(), null);
                }

            }
        };

        executeServiceRequest(queryToExecute);
    }

    /**
     * Gets setup outcomes, purchase results and confirmation results from the listener-less
     * consumeAsync.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onBillingClientSetupFail();

        /**
         * Can be called with null when a purchase or authorization task fails.
         */
        void onPurchasesUpdated(PaymentResult result);

        /**
         * The result is 0 on success or one of the CONFIRM_PURCHASE_FAIL codes.
         */
        void onConsumeFinished(String token, int result);

    }

    public interface QueryProductsListener {
        /**
         * On success responseCode is 0 and errorMessage is empty. On any failure the list is null.
         */
        void onQueryProductsFinished(int responseCode, String errorMessage, List<Product> skuDetailsList);
    }

    public interface ConsumePurchaseListener {
        /**
         * responseCode is 0 or a CONFIRM_PURCHASE_FAIL code, and purchaseToken echoes the token
         * that was requested.
         */
        void onConsumePurchaseFinished(int responseCode, String purchaseToken);
    }

    public interface QueryPurchasesListener {
        /**
         * On success responseCode is 0 and errorMessage is empty; on any failure purchasesList is
         * null.
         */
        void onQueryPurchasesFinished(int responseCode, String errorMessage, List<Purchase> purchasesList);
    }

    public void startServiceConnection(final Runnable executeOnSuccess,
                                       final Runnable executeOnFail) {
        // Runs the full setup again, which also replaces the client. The temporary listener only
        // turns the setup outcome into one of the two runnables.
        initRuStoreBilling(mActivity, consoleApplicationId, deeplinkScheme, new BillingUpdatesListener() {
            @Override
            public void onBillingClientSetupFinished() {
                if (executeOnSuccess != null) {
                    executeOnSuccess.run();
                }
            }

            @Override
            public void onBillingClientSetupFail() {
                if (executeOnFail != null) {
                    executeOnFail.run();
                }
            }

            @Override
            public void onConsumeFinished(String purchaseToken, int result) {

            }

            @Override
            public void onPurchasesUpdated(PaymentResult result) {

            }
        });

    }

    private void executeServiceRequest(Runnable runnable) {
        // When connected, the request runs right away on the calling thread.
        if (mIsServiceConnected) {
            LogUtils.d(TAG, "executeServiceRequest mIsServiceConnected!");
            runnable.run();
        } else {
            LogUtils.d(TAG, "executeServiceRequest !mIsServiceConnected");
            // The same runnable is passed for success and failure, so the request runs once setup
            // settles either way. Requests that check mIsServiceConnected then report
            // BILLING_MANAGER_NOT_INITIALIZED themselves.
            startServiceConnection(runnable, runnable);
        }
    }

    /**
     * Every logger it creates uses the fixed tag "RuStoreBillingLog", whatever tag the SDK asks
     * for.
     */
    private static class RuStorePaymentExternalPaymentLoggerFactory implements ExternalPaymentLoggerFactory {
        @Override
        public ExternalPaymentLogger create(String tag) {
            return new RuStorePaymentLogger("RuStoreBillingLog");
        }
    }

    /**
     * Each level builds the message by invoking the supplier and writes it at the matching
     * LogUtils level under the stored tag.
     */
    private static class RuStorePaymentLogger implements ExternalPaymentLogger {
        private final String tag;

        public RuStorePaymentLogger(String tag) {
            this.tag = tag;
        }

        @Override
        public void d(Throwable throwable, Function0<String> message) {
            LogUtils.d(tag, message.invoke());
        }

        @Override
        public void e(Throwable throwable, Function0<String> message) {
            LogUtils.e(tag, message.invoke());
        }

        @Override
        public void i(Throwable throwable, Function0<String> message) {
            LogUtils.i(tag, message.invoke());
        }

        @Override
        public void v(Throwable throwable, Function0<String> message) {
            LogUtils.v(tag, message.invoke());
        }

        @Override
        public void w(Throwable throwable, Function0<String> message) {
            LogUtils.w(tag, message.invoke());
        }
    }
}
