// Stand-in for part of Google Play's billing library (the Play billing service is not rebuilt).
package com.android.billingclient.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.log.LogHelper;

import j.BroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import o0.BillingResponses;
import o0.BillingResult;
import o0.BillingServiceConnection;
import o0.PurchaseHistoryListener;
import o0.PurchaseListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client DonationBilling drives. Once its service connection is up it talks to {@link Store},
 * the stand-in Play store, which serves nothing (billing unavailable) unless a test calls
 * {@link #setTestData}.
 * a: state (0 disconnected, 1 connecting, 2 connected, 3 closed); b: library version; d: the
 * purchases broadcast receiver; e: context; f: the store while connected; g: the service
 * connection; h, i, k, l, n, o, p, q: features the store supports; r: the worker thread.
 */
public class BillingClientImpl extends BillingClient {
    private static final Store store = new Store();

    public volatile int a;
    public final String b;
    public final BroadcastManager d;
    public final Context e;
    public volatile Store f;
    public BillingServiceConnection g;
    public boolean h, i, k, l, n, o, p, q;
    public ExecutorService r;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public BillingClientImpl(String version, Context context, PurchaseListener listener) {
        this.b = version;
        this.e = context;
        this.d = new BroadcastManager(context, listener);
    }

    /**
     * Test hook: the store serves these products and holds these purchases as owned (a purchase
     * is listed under its product's type, "inapp" when the product isn't served). Both null puts
     * the store back to serving nothing, so that a connection reports billing unavailable.
     */
    public static void setTestData(List<SkuDetails> products, List<Purchase> purchases) {
        synchronized (store) {
            store.products.clear();
            store.owned.clear();
            store.products.addAll(products == null ? Collections.emptyList() : products);
            store.owned.addAll(purchases == null ? Collections.emptyList() : purchases);
            store.served = products != null || purchases != null;
        }
    }

    /** Called once the billing service is bound: connects to the store if it serves anything. */
    public BillingResult onServiceBound() {
        synchronized (store) {
            if (!store.served) {
                a = 0;
                return BillingResponses.BILLING_UNAVAILABLE;
            }
        }
        // Every feature flag is set true, where the library asks the billing service which API
        // versions it supports before setting them.
        h = i = k = l = n = o = p = q = true;
        f = store;
        a = 2;
        return BillingResponses.OK;
    }

    @Override
    public boolean isReady() {
        return a == 2 && f != null && g != null;
    }

    /** The answer for a call that could not be started. */
    public BillingResult e() {
        return a == 0 || a == 3 ? BillingResponses.SERVICE_DISCONNECTED : BillingResponses.ERROR;
    }

    /** Reports a purchase flow that failed to the purchases listener. */
    public void f(BillingResult result) {
        d.receiver.listener.onPurchasesUpdated(result, null);
    }

    /**
     * Runs the task on the worker thread; if it isn't done within timeoutMillis it is cancelled
     * and onTimeout runs on the main thread. Null when the task can't be started.
     */
    public synchronized Future<?> g(Callable<?> task, long timeoutMillis, Runnable onTimeout) {
        try {
            if (r == null) {
                r = Executors.newSingleThreadExecutor();
            }
            Future<?> future = r.submit(task);
            handler.postDelayed(() -> {
                if (!future.isDone()) {
                    future.cancel(true);
                    LogHelper.logWarning("BillingClient", "Async call timed out.");
                    if (onTimeout != null) {
                        onTimeout.run();
                    }
                }
            }, timeoutMillis);
            return future;
        } catch (RuntimeException ex) {
            LogHelper.logWarning("BillingClient", "Async call could not start: " + ex);
            return null;
        }
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        // Has no empty-type check, where the library answers an empty skuType with a developer
        // error (code 5) and no purchases.
        Store connected = f;
        if (!isReady() || connected == null) {
            return new Purchase.PurchasesResult(BillingResponses.SERVICE_DISCONNECTED, null);
        }
        return new Purchase.PurchasesResult(BillingResponses.OK, connected.owned(skuType));
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryListener listener) {
        Store connected = f;
        if (!isReady() || connected == null) {
            listener.onPurchaseHistoryResponse(BillingResponses.SERVICE_DISCONNECTED, null);
            return;
        }
        Future<?> future = g(() -> {
            List<PurchaseHistoryRecord> records = new ArrayList<>();
            for (Purchase purchase : connected.owned(skuType)) {
                records.add(new PurchaseHistoryRecord(purchase.c.toString()));
            }
            handler.post(() -> listener.onPurchaseHistoryResponse(BillingResponses.OK, records));
            return null;
        }, 30000L, () -> listener.onPurchaseHistoryResponse(BillingResponses.SERVICE_TIMEOUT, null));
        if (future == null) {
            listener.onPurchaseHistoryResponse(e(), null);
        }
    }

    /** The stand-in Play store: the products it serves and the purchases the user owns. */
    public static final class Store {
        private final List<SkuDetails> products = new ArrayList<>();
        private final List<Purchase> owned = new ArrayList<>();
        private boolean served;

        private String typeOf(String sku) {
            for (SkuDetails product : products) {
                if (product.getSku().equals(sku)) {
                    return product.getType();
                }
            }
            return null;
        }

        public synchronized List<SkuDetails> products(String skuType, List<String> skus) {
            List<SkuDetails> found = new ArrayList<>();
            for (SkuDetails product : products) {
                if (product.getType().equals(skuType) && skus.contains(product.getSku())) {
                    found.add(product);
                }
            }
            return found;
        }

        public synchronized List<Purchase> owned(String skuType) {
            List<Purchase> found = new ArrayList<>();
            for (Purchase purchase : owned) {
                String type = typeOf(purchase.getSku());
                if ((type == null ? SkuType.INAPP : type).equals(skuType)) {
                    found.add(purchase);
                }
            }
            return found;
        }

        /** Consuming removes the purchase, so its product can be bought again. */
        public synchronized BillingResult consume(String purchaseToken) {
            for (Purchase purchase : owned) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    owned.remove(purchase);
                    return BillingResponses.OK;
                }
            }
            return BillingResponses.ITEM_NOT_OWNED;
        }

        public synchronized BillingResult acknowledge(String purchaseToken) throws JSONException {
            for (Purchase purchase : owned) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    purchase.c.put("acknowledged", true);
                    return BillingResponses.OK;
                }
            }
            return BillingResponses.ITEM_NOT_OWNED;
        }

        /**
         * Buys a served product that isn't owned yet. The answer holds RESPONSE_CODE and
         * DEBUG_MESSAGE and, on success, a BUY_INTENT that broadcasts the new purchase to the app.
         */
        public synchronized Bundle buy(Context context, SkuDetails details) throws JSONException {
            String sku = details.getSku();
            String type = typeOf(sku);
            BillingResult result = type == null ? BillingResponses.ITEM_UNAVAILABLE : BillingResponses.OK;
            for (Purchase purchase : owned) {
                if (purchase.getSku().equals(sku)) {
                    result = BillingResponses.ITEM_ALREADY_OWNED;
                }
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", result.a);
            answer.putString("DEBUG_MESSAGE", result.b);
            if (result == BillingResponses.OK) {
                String token = UUID.randomUUID().toString();
                String json = new JSONObject().put("productId", sku).put("packageName", context.getPackageName())
                        .put("purchaseToken", token).put("purchaseState", Purchase.PurchaseState.PURCHASED)
                        .put("acknowledged", false).put("autoRenewing", SkuType.SUBS.equals(type)).toString();
                // The purchase is owned as soon as the buy intent is made, with no user step,
                // where Play records it only once the user completes the purchase screen.
                owned.add(new Purchase(json));
                Intent update = new Intent("com.android.vending.billing.PURCHASES_UPDATED")
                        .setPackage(context.getPackageName())
                        .putExtra("RESPONSE_CODE", 0)
                        .putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Collections.singletonList(json)));
                answer.putParcelable("BUY_INTENT", PendingIntent.getBroadcast(context, token.hashCode(), update,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
            }
            return answer;
        }
    }
}
