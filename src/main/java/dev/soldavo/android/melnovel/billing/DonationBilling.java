/*
 * Wraps the Play Billing client for donation and feature purchases. startConnection binds to the
 * Play Store billing service, and once setup reports OK it re-applies owned purchases and loads
 * product details for the given SKU lists, passing them to the ProductDetailsListener.
 * launchPurchase builds and starts the buy flow, and purchase updates come back through
 * onPurchasesUpdated, which feeds each purchase to handlePurchase. handlePurchase records
 * entitlements in PreferenceStore, consumes one-time donations and acknowledges other
 * unacknowledged purchases, while queryPurchases and refreshCacheAndRecheckPurchases re-read owned
 * purchases and clear feature flags no longer owned. billingClient is the shared state: every
 * query method returns early while it is null, so startConnection must run first, and
 * endConnection sets it back to null.
 */
package dev.soldavo.android.melnovel.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;

import app.log.LogTags;

import dev.soldavo.android.melnovel.lite.R;

import j.BroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import o0.AcknowledgeListener;
import o0.AcknowledgeRequest;
import o0.BillingCallable;
import o0.BillingConnectionListener;
import o0.BillingResponses;
import o0.BillingResult;
import o0.BillingServiceConnection;
import o0.BuyIntentCallable;
import o0.ConsumeListener;
import o0.ConsumeRequest;
import o0.ConsumeTimeoutRunnable;
import o0.PurchaseFlowParams;
import o0.PurchaseHistoryListener;
import o0.PurchaseListener;
import o0.PurchasesReceiver;
import o0.SkuDetailsCallable;
import o0.SkuDetailsListener;
import o0.SkuItem;
import o0.TimeoutRunnable;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.LogHelper;

import melnovel.db.AppDao;

import app.melnovel.support.NetworkUtils;
import app.melnovel.support.PreferenceStore;

/**
 * Implements the three callback interfaces itself so it can serve as the default listener when
 * callers supply none; consume and acknowledge results are only logged, while purchase updates
 * drive entitlements and toasts.
 */
public class DonationBilling implements PurchaseListener, ConsumeListener, AcknowledgeListener {
    /**
     * The caller's tag with logPrefix appended in the constructor; it prefixes every log line from
     * this instance, including those written by the anonymous listeners below.
     */
    public String logTag;
    public Context context;
    public ProductDetailsListener listener;
    /**
     * Set to null in the constructor and not assigned elsewhere in this class; handlePurchase
     * passes it to the consume call when it is non-null and falls back to this otherwise.
     */
    public ConsumeListener purchaseListener;
    /**
     * SKU of the most recent flow started by launchPurchase; onPurchasesUpdated reads it on
     * ITEM_ALREADY_OWNED to choose which message to show.
     */
    public String lastSku;
    /**
     * Used only for the per-package VPN checks on the Play Store and Play services packages.
     */
    public AppDao packageChecker;
    public PreferenceStore preferences;

    /**
     * Created by startConnection and cleared by endConnection. The query methods check it for null
     * and return early, and handlePurchase skips consume and acknowledge while it is null but
     * still records entitlements.
     */
    public BillingClient billingClient;

    /**
     * Built once per class by LogTags.buildTag with a colon separator and appended to each
     * instance's tag.
     */
    public static final String logPrefix = LogTags.buildTag(DonationBilling.class, new StringBuilder(), ":");

    /**
     * One-time donation SKUs; handlePurchase grants the donation preferences for them and sends a
     * consume request, and only these make handlePurchase return true.
     */
    public static final List<String> donationSkus = new ArrayList<String>(){
        {
            add("pid_donate_5_usd");
            add("pid_donate_10_usd");
            add("pid_donate_25_usd");
        }
    };

    /**
     * Monthly donation SKUs; they pass isDonationSku and get the same donation preferences, but
     * they are excluded from consume and go through acknowledgement instead.
     */
    public static final List<String> subscriptionSkus = new ArrayList<String>(){
        {
            add("pid_donate_2_usd_monthly");
            add("pid_donate_5_usd_monthly");
            add("pid_donate_10_usd_monthly");
        }
    };

    /**
     * Feature SKUs matched by position: indexes 0, 1, 5, 6, 7 and 9 each map to one
     * PreferenceStore flag in handlePurchase and queryPurchases, and the other four set nothing in
     * this class. Reordering or inserting entries shifts every one of those mappings.
     */
    public static final List<String> featureSkus = new ArrayList<String>(){
        {
            add("pid_feature_01");
            add("pid_feature_02");
            add("pid_feature_03");
            add("pid_feature_04");
            add("pid_feature_05");
            add("pid_feature_06");
            add("pid_feature_07");
            add("pid_feature_08");
            add("pid_feature_09");
            add("pid_feature_10");
        }
    };

    /**
     * Completion flags for the two product-detail queries. Both start true and are cleared only
     * for the lists that will be queried, so the merged result is delivered once the last
     * outstanding query answers. They are volatile so a write made in one callback is visible to
     * whichever thread runs the next.
     */
    public volatile boolean inappLoaded;
    public volatile boolean subsLoaded;
    /**
     * Collects SkuDetails from both queries. It is assigned a fresh list only in
     * onBillingSetupFinished, so a queryProductDetails call made before setup would hit null in
     * addAll.
     */
    public volatile List<SkuDetails> productDetails;

    /**
     * Builds the preference and package helpers from the same context; no billing connection
     * exists until startConnection runs.
     */
    public DonationBilling(Context context, String logTag, ProductDetailsListener listener) {
        this.context = context;
        this.logTag = logTag + logPrefix;
        this.preferences = new PreferenceStore(context);
        this.packageChecker = new AppDao(context);
        this.listener = listener;
        this.purchaseListener = null;
    }

    /**
     * Receives the merged product list once both queries finish, or an error callback when nothing
     * was loaded, when setup fails or when the service disconnects.
     */
    public interface ProductDetailsListener {
        void onProductDetails(List<SkuDetails> details);
        void onProductDetailsError();
    }

    /**
     * True only when getVpnStatus returns 1 and isUseVpnByPackage reports the Play Store package
     * for the current network type; callers use it to pick the donate_with_google_play_blocked
     * message.
     */
    public final boolean isGooglePlayBlocked() {
        return preferences.getVpnStatus() == 1 && packageChecker.isUseVpnByPackage("com.android.vending", 0, preferences.getNetworkType());
    }

    /**
     * Covers both one-time and monthly donation SKUs; every feature SKU returns false.
     */
    public final boolean isDonationSku(String sku) {
        return donationSkus.contains(sku) || subscriptionSkus.contains(sku);
    }

    /**
     * Applies one purchase in three steps: record the entitlement, then consume or acknowledge,
     * then show a toast unless silent. Returns true for every one-time donation SKU, even when the
     * client is null or the state is not PURCHASED. For example, pid_donate_5_usd in PURCHASED
     * sets purchased_donate, sends a consume and returns true, while an unacknowledged
     * pid_donate_2_usd_monthly sets the same preference, sends an acknowledge and returns false.
     */
    public final boolean handlePurchase(Purchase purchase, boolean silent) {
        if (purchase == null) {
            Log.d("appdev_melnovel", this.logTag + "handlePurchase:purchase null");
            return false;
        }

        String sku = purchase.getSku();
        boolean isDonation = isDonationSku(sku);

        Log.d("appdev_melnovel", this.logTag + "handlePurchase:" + sku + ", state=" + purchase.getPurchaseState());

        // Entitlement is written only in the PURCHASED state; a PENDING purchase still falls
        // through to the consume or acknowledge step and to the pending toast below.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.d("appdev_melnovel", this.logTag + "handlePurchase: not in purchased state, entitlement not granted");
        } else if (isDonation) {
            // Preference failures are logged and swallowed so the consume or acknowledge step
            // still runs.
            try {
                preferences.putPreference("purchased_donate", Boolean.toString(true));
                preferences.setShowDonateTip(false);
                preferences.setOpenAppCount(0);
                preferences.setTipChangeLastTime(System.currentTimeMillis());
            } catch (Exception ex) {
                Log.e("appdev_melnovel", this.logTag + "handlePurchase: set purchased donation preference: " + ex);
            }
        } else {
            try {
                // Only indexes 0, 1, 5, 6, 7 and 9 have flags. A purchase of any other feature SKU
                // writes nothing here, but it is still acknowledged below when it is
                // unacknowledged.
                if (featureSkus.get(0).equals(sku)) {
                    // The setter's boolean result only decides whether the grant is logged; it
                    // does not affect consume, acknowledge or the return value.
                    if (preferences.setPurchasedAutoBlockNewApps(true)) {
                        Log.e("appdev_melnovel", this.logTag + "handlePurchase: AutoBlockNewApps purchased");
                    }
                } else if (featureSkus.get(1).equals(sku)) {
                    if (preferences.setPurchasedViewBlockedDataUsage(true)) {
                        Log.e("appdev_melnovel", this.logTag + "handlePurchase: ViewBlockedDataUsage purchased");
                    }
                } else if (featureSkus.get(5).equals(sku)) {
                    if (preferences.setPurchasedQuickSettings(true)) {
                        Log.e("appdev_melnovel", this.logTag + "handlePurchase: QuickSettings purchased");
                    }
                } else if (featureSkus.get(6).equals(sku)) {
                    if (preferences.setPurchasedProfilesWidget(true)) {
                        Log.e("appdev_melnovel", this.logTag + "handlePurchase: ProfilesWidget purchased");
                    }
                } else if (featureSkus.get(7).equals(sku)) {
                    if (preferences.setPurchasedBlockScheduler(true)) {
                        Log.e("appdev_melnovel", this.logTag + "handlePurchase: BlockScheduler purchased");
                    }
                } else if (featureSkus.get(9).equals(sku)) {
                    if (preferences.setPurchasedCreateGroup(true)) {
                        Log.e("appdev_melnovel", this.logTag + "handlePurchase: CreateGroup purchased");
                    }
                }
            } catch (Exception ex) {
                Log.e("appdev_melnovel", this.logTag + "handlePurchase: set purchased feature preference: " + ex);
            }
        }

        // Consume applies to one-time donations only. The subscription test is separate because
        // monthly donation SKUs also pass isDonationSku.
        boolean isConsumable = isDonationSku(purchase.getSku());
        boolean isSubscription = subscriptionSkus.contains(purchase.getSku());
        // When the JSON in c lacks the acknowledged key, the purchase counts as acknowledged, so
        // no acknowledge is sent for it.
        boolean isAck = purchase.c.optBoolean("acknowledged", true);
        boolean isAutoRenewal = purchase.c.optBoolean("autoRenewing");
        Log.i("appdev_melnovel", this.logTag + "clearPurchase:" + (billingClient == null) + ","
                + "subs=" + isSubscription
                + ",ack=" + isAck
                + ",renew=" + isAutoRenewal);
        Toast toast;
        boolean consumed;
        // There are three outcomes: consume for one-time donations, acknowledge for anything else
        // not yet acknowledged, and nothing otherwise; only the first sets consumed to true.
        if (!isSubscription && isConsumable) {
            // Consume the purchase.
            if (billingClient != null) {
                String purchaseToken = purchase.getPurchaseToken();
                // A null token throws instead of reporting through a listener, so the exception
                // also leaves the caller's loop over purchases.
                if (purchaseToken == null) {
                    throw new IllegalArgumentException("Purchase token must be set");
                } else {
                    ConsumeRequest consumeParams = new ConsumeRequest();
                    consumeParams.purchaseToken = purchaseToken;
                    BillingClient client = billingClient;
                    // When purchaseListener is set, it receives the consume result instead of
                    // this.
                    ConsumeListener listener = (purchaseListener != null) ? purchaseListener : this;
                    BillingClientImpl iclient = (BillingClientImpl) client;
                    BillingResult billingResult;
                    // When the client is not ready, the listener gets SERVICE_DISCONNECTED at once
                    // with the token. Otherwise the consume is submitted through g with a 30000
                    // limit and a ConsumeTimeoutRunnable, and only a null Future makes this method
                    // report the result of e() itself.
                    if (!iclient.isReady()) {
                        billingResult = BillingResponses.SERVICE_DISCONNECTED;
                        listener.onConsumeResponse(billingResult, consumeParams.purchaseToken);
                    } else if (((Future) iclient.g(new BillingCallable(iclient, consumeParams, listener), 30000L, new ConsumeTimeoutRunnable(listener, consumeParams))) == null) {
                        billingResult = iclient.e();
                        listener.onConsumeResponse(billingResult, consumeParams.purchaseToken);
                    }
                }
            }
            // Set even when billingClient is null or the consume could not start, so the return
            // value follows the SKU type rather than the consume outcome.
            consumed = true;
        } else if (billingClient != null && !isAck) {
            // Grant entitlement to the user.
            String purchaseToken = purchase.getPurchaseToken();
            if (purchaseToken == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            } else {
                AcknowledgeRequest acknowledgePurchaseParams = new AcknowledgeRequest();
                acknowledgePurchaseParams.purchaseToken = purchaseToken;
                BillingClientImpl iclient = (BillingClientImpl) billingClient;
                BillingResult billingResult;
                // The checks run in a fixed order: not ready, empty token, then l false. Each
                // reports its fixed result to this, which only logs it, and the acknowledge is
                // submitted through g only when all three pass.
                if (!iclient.isReady()) {
                    billingResult = BillingResponses.SERVICE_DISCONNECTED;
                    this.onAcknowledgePurchaseResponse(billingResult);
                } else if (TextUtils.isEmpty(acknowledgePurchaseParams.purchaseToken)) {
                    LogHelper.logWarning("BillingClient", "Please provide a valid purchase token.");
                    billingResult = BillingResponses.INVALID_PURCHASE_TOKEN;
                    this.onAcknowledgePurchaseResponse(billingResult);
                } else if (!iclient.l) {
                    billingResult = BillingResponses.ACKNOWLEDGE_NOT_SUPPORTED;
                    this.onAcknowledgePurchaseResponse(billingResult);
                } else if (((Future) iclient.g(new BillingCallable(iclient, acknowledgePurchaseParams, this), 30000L, new TimeoutRunnable(this))) == null) {
                    billingResult = iclient.e();
                    this.onAcknowledgePurchaseResponse(billingResult);
                }
            }
            consumed = false;
        } else {
            consumed = false;
        }

        Log.d("appdev_melnovel", this.logTag + "handlePurchase:consumed=" + consumed);

        // The toast is chosen by state alone: PURCHASED shows donate_purchase_handled, PENDING
        // shows the longer donate_purchase_pending, and any other state shows nothing.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!silent) {
                toast = Toast.makeText(context, context.getResources().getString(R.string.donate_purchase_handled), Toast.LENGTH_SHORT);
                toast.show();
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            if (!silent) {
                toast = Toast.makeText(context, context.getResources().getString(R.string.donate_purchase_pending), Toast.LENGTH_LONG);
                toast.show();
            }
        }

        return consumed;
    }

    /**
     * Default purchase-update callback, used when startConnection gets no purchase listener. On OK
     * each purchase goes through handlePurchase with toasts shown; other codes map to a toast,
     * except USER_CANCELED, which is only logged.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        String message = this.logTag + "onPurchasesUpdated:" + result.a + ", " + result.b;

        Log.i("appdev_melnovel", message);

        int consume = 0;

        // Purchases are processed only for OK with a non-null list; an OK with a null list does
        // nothing.
        if (result.a == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase: purchases) {
                // Counts only purchases that handlePurchase returned true for and that are still
                // PENDING, which means one-time donations awaiting payment; two such purchases
                // give consume = 2.
                if (this.handlePurchase(purchase, false)) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        consume++;
                    }
                }
            }

            if (consume > 0) {
                message = this.logTag + "onPurchasesUpdated: started job: consume=" + consume;
                Log.i("appdev_melnovel", message);

                // Schedule a task to consume purchases
                Log.d("appdev_melnovel", "BillingJobService:startService:" + consume);
                // Schedules BillingJobService under the fixed job id 1, requiring any network,
                // with consume_total in its extras. A job already pending with that id is left
                // alone, so its consume_total is not updated.
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                boolean queued = false;
                // JobScheduler.getPendingJob exists from API 24 onward; earlier versions scan all
                // pending jobs for id 1 instead.
                if (Build.VERSION.SDK_INT < 24) {
                    for (JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
                        if (jobInfo.getId() == 1) {
                            queued = true;
                            break;
                        }
                    }
                } else {
                    queued = jobScheduler.getPendingJob(1) != null;
                }
                if (queued) {
                    Log.d("appdev_melnovel", "BillingJobService:startService:job has already been queued");
                } else {
                    JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(context, BillingJobService.class));
                    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                    PersistableBundle extras = new PersistableBundle();
                    extras.putInt("consume_total", consume);
                    builder.setExtras(extras);
                    jobScheduler.schedule(builder.build());
                    Log.d("appdev_melnovel", "BillingJobService:startService:scheduled");
                }
            }
        } else if (result.a == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
            // ITEM_UNAVAILABLE shows a short donate_unavailable_now toast and handles no
            // purchases.
            Toast toast = Toast.makeText(context, context.getResources().getString(R.string.donate_unavailable_now), Toast.LENGTH_SHORT);
            toast.show();
        } else if (result.a == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i("appdev_melnovel", this.logTag + "onPurchasesUpdated: USER_CANCELED");
        } else if (result.a == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Toast toast;
            // For ITEM_ALREADY_OWNED, the message depends on lastSku: a monthly donation SKU gets
            // donate_already_purchased, and anything else gets donate_unavailable_now.
            if (subscriptionSkus.contains(this.lastSku)) {
                toast = Toast.makeText(context, context.getResources().getString(R.string.donate_already_purchased), Toast.LENGTH_LONG);
            } else {
                toast = Toast.makeText(context, context.getResources().getString(R.string.donate_unavailable_now), Toast.LENGTH_LONG);
            }
            toast.show();
        } else {
            // Any code not handled above shows donate_play_billing_failed.
            Toast toast = Toast.makeText(context, context.getResources().getString(R.string.donate_play_billing_failed), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Queries details for one SKU type and merges them into productDetails; the shared flags make
     * the listener fire once, after the second of the two queries answers. Every failure path also
     * ends in the callback with null details, so a query that cannot start still counts as
     * finished.
     */
    public final void queryProductDetails(List<String> targetSkus, boolean subs) {
        if (this.billingClient == null) {
            Log.d("appdev_melnovel", this.logTag + "getProductDetails: client null");
            return;
        }

        List<String> skuList = null;
        String billingType = null;

        if (subs) {
            // A copy is taken so later changes to the caller's list do not alter the SKU items
            // built below.
            skuList = new ArrayList<>(targetSkus);
            billingType = "subs";
        } else {
            skuList = new ArrayList<>(targetSkus);
            billingType = "inapp";
        }

        BillingClient client = this.billingClient;
        // Runs on success and failure alike: it merges any details, marks this query's flag, and
        // once both flags are set reports either the merged list or an error.
        SkuDetailsListener skuDetailsListener = new SkuDetailsListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> details) {
                String message = logTag + "onSkuDetailsResponse:" + subs + ", res=" + result.a + ", msg=" + result.b;
                Log.d("appdev_melnovel", message);

                if (result.a == BillingClient.BillingResponseCode.OK && details != null) {
                    message = logTag + "onSkuDetailsResponse:" + subs + ", size=" + details.size();
                    Log.d("appdev_melnovel", message);
                    // Appends without clearing, so only the reset in onBillingSetupFinished keeps
                    // an earlier round's entries out.
                    productDetails.addAll(details);
                }

                if (subs) {
                    subsLoaded = true;
                } else {
                    inappLoaded = true;
                }

                // Example: inapp finishes first with 3 items while subs is outstanding, so nothing
                // is reported yet; subs then fails, its flag is set anyway, and the listener
                // receives the 3 items.
                if (inappLoaded && subsLoaded) {
                    message = logTag + "onSkuDetailsResponse: getProductList done, size=" + productDetails.size();
                    Log.d("appdev_melnovel", message);
                    if (productDetails.size() > 0) {
                        if (listener != null) {
                            listener.onProductDetails(productDetails);
                        }
                    } else {
                        Toast toast;
                        // Only the result of the query that finished last is consulted. On
                        // SERVICE_DISCONNECTED no toast is shown, but the listener still gets
                        // onProductDetailsError.
                        if (result.a != BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                            if (isGooglePlayBlocked()) {
                                message = logTag + "onSkuDetailsResponse: google play is blocked internet";
                                Log.d("appdev_melnovel", message);
                                String packageName = NetworkUtils.getApplicationName(
                                        context,
                                        "com.android.vending");
                                toast = Toast.makeText(
                                        context,
                                        String.format(context.getResources().getString(R.string.donate_with_google_play_blocked), packageName),
                                        Toast.LENGTH_LONG);
                            } else {
                                toast = Toast.makeText(context, context.getResources().getString(R.string.donate_play_billing_failed), Toast.LENGTH_LONG);
                            }
                            toast.show();
                        }

                        if (listener != null) {
                            listener.onProductDetailsError();
                        }
                    }
                }
            }
        };

        BillingResult querySkuDetailsResult;
        BillingClientImpl iclient = (BillingClientImpl) client;
        // Failures found before submission fall through to the callback call at the end with null
        // details. A successful submission returns early and leaves the callback to the work run
        // by g, with TimeoutRunnable given for the 30000 limit.
        if (!iclient.isReady()) {
            querySkuDetailsResult = BillingResponses.SERVICE_DISCONNECTED;
        } else if (TextUtils.isEmpty(billingType)) {
            LogHelper.logWarning("BillingClient", "Please fix the input params. SKU type can't be empty.");
            querySkuDetailsResult = BillingResponses.EMPTY_SKU_TYPE;
        } else {
            List<SkuItem> skuItemList = new ArrayList<>();

            for (String sku : skuList) {
                // An empty SKU throws rather than reporting, so this query's flag is never set and
                // the listener is not told for this round.
                if (TextUtils.isEmpty(sku)) {
                    throw new IllegalArgumentException("SKU must be set.");
                }

                skuItemList.add(new SkuItem(sku));
            }

            // A null Future from g means submission failed; the result of e() is then passed to
            // the callback.
            Future<?> querySkuDetailsFuture = iclient.g(new SkuDetailsCallable(iclient, billingType, skuItemList, skuDetailsListener), 30000L, new TimeoutRunnable(skuDetailsListener));
            if (querySkuDetailsFuture != null) {
                return;
            }
            querySkuDetailsResult = iclient.e();
        }

        skuDetailsListener.onSkuDetailsResponse(querySkuDetailsResult, null);
    }

    /**
     * Synchronously reads owned purchases of one type, runs each through handlePurchase, and
     * returns how many it returned true for. With refresh set, it also clears every mapped feature
     * flag whose SKU is not among this type's PURCHASED entries. It returns 0 when the client, the
     * result or its purchase list is null, and in those cases no flag is cleared.
     */
    public final int queryPurchases(String type, boolean silent, boolean refresh) {
        if (this.billingClient == null) {
            Log.d("appdev_melnovel", this.logTag + "queryPurchases: client null");
            return 0;
        }

        Log.d("appdev_melnovel", this.logTag + "queryPurchases: type=" + type + ", silent=" + silent + ", check=" + refresh);

        // The library's queryPurchases call runs on the caller's thread and returns without any
        // callback.
        Purchase.PurchasesResult res = this.billingClient.queryPurchases(type);
        if (res == null) {
            return 0;
        }

        Log.d("appdev_melnovel", this.logTag + "queryPurchases: type=" + type + ", res=" + res.b.a);

        boolean purchasedAutoBlockNewApps = false;
        boolean purchasedViewBlockedDataUsage = false;
        boolean purchasedQuickSettings = false;
        boolean purchasedProfilesWidget = false;

        boolean purchasedBlockScheduler = false;
        boolean purchasedCreateGroup = false;

        int consume = 0;

        List<Purchase> purchases = res.a;
        if (purchases == null) {
            return 0;
        }

        Log.d("appdev_melnovel", this.logTag + "queryPurchases: purchases=" + purchases.size());
        // Null entries are skipped; every other purchase has its entitlement re-applied, so flags
        // set from an earlier run are written again from the current list.
        for (Purchase purchase: purchases) {
            if (purchase != null) {
                if (this.handlePurchase(purchase, silent)) {
                    consume++;
                }

                // Only PURCHASED entries count as still owned, so a PENDING feature purchase
                // leaves its flag to be cleared below.
                if (refresh && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    String sku = purchase.getSku();

                    if (featureSkus.get(0).equals(sku)) {
                        purchasedAutoBlockNewApps = true;
                    } else if (featureSkus.get(1).equals(sku)) {
                        purchasedViewBlockedDataUsage = true;
                    } else if (featureSkus.get(5).equals(sku)) {
                        purchasedQuickSettings = true;
                    } else if (featureSkus.get(6).equals(sku)) {
                        purchasedProfilesWidget = true;
                    } else if (featureSkus.get(7).equals(sku)) {
                        purchasedBlockScheduler = true;
                    } else if (featureSkus.get(9).equals(sku)) {
                        purchasedCreateGroup = true;
                    }
                }
            }
        }

        // Example: if only pid_feature_02 is PURCHASED, ViewBlockedDataUsage stays set and the
        // other five flags are written false, and each setter that returns true is logged as a
        // refund. Refresh is only meaningful with the type whose list holds the feature SKUs,
        // since any other list clears them all.
        if (refresh) {
            if (!purchasedAutoBlockNewApps && preferences.setPurchasedAutoBlockNewApps(false)) {
                String message = this.logTag + "queryPurchases: AutoBlockNewApps refunded";
                Log.d("appdev_melnovel", message);
            }

            if (!purchasedViewBlockedDataUsage && preferences.setPurchasedViewBlockedDataUsage(false)) {
                String message = this.logTag + "queryPurchases: ViewBlockedDataUsage refunded";
                Log.d("appdev_melnovel", message);
            }

            if (!purchasedQuickSettings && preferences.setPurchasedQuickSettings(false)) {
                String message = this.logTag + "queryPurchases: PurchasedQuickSettings refunded";
                Log.d("appdev_melnovel", message);
            }

            if (!purchasedProfilesWidget && preferences.setPurchasedProfilesWidget(false)) {
                String message = this.logTag + "queryPurchases: PurchasedProfilesWidget refunded";
                Log.d("appdev_melnovel", message);
            }

            if (!purchasedBlockScheduler && preferences.setPurchasedBlockScheduler(false)) {
                String message = this.logTag + "queryPurchases: PurchasedBlockScheduler refunded";
                Log.d("appdev_melnovel", message);
            }

            if (!purchasedCreateGroup && preferences.setPurchasedCreateGroup(false)) {
                String message = this.logTag + "queryPurchases: CreateGroup refunded";
                Log.d("appdev_melnovel", message);
            }
        }

        return consume;
    }

    /**
     * Re-applies purchases of both types without the refresh step, so this path can set feature
     * flags but never clears them; onBillingSetupFinished calls it with silent true.
     */
    public int queryAllPurchases(boolean silent) {
        int consume = 0;

        consume += queryPurchases(BillingClient.SkuType.INAPP, silent, false);
        consume += queryPurchases(BillingClient.SkuType.SUBS, silent, false);

        return consume;
    }

    /**
     * Starts asynchronous history queries for both types and returns before either answers. Each
     * answer is only logged and then triggers queryPurchases for its own type, INAPP with refresh
     * so features no longer owned are cleared and SUBS without it; the two answers may arrive in
     * either order.
     */
    public void refreshCacheAndRecheckPurchases() {
        if (this.billingClient == null) {
            Log.d("appdev_melnovel", this.logTag + "refreshCacheAndRecheckPurchases: client null");
            return;
        }

        String message = this.logTag + "refreshCacheAndRecheckPurchases: queryPurchaseHistoryAsync";
        Log.d("appdev_melnovel", message);

        try {
            PurchaseHistoryListener inappListener = new PurchaseHistoryListener() {
                @Override
                public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                    String message = logTag + "onPurchaseHistoryResponse: INAPP: " + "result=" + billingResult.a + ", " + billingResult.b;
                    Log.d("appdev_melnovel", message);

                    if (list != null) {
                        message = logTag + "onPurchaseHistoryResponse: INAPP: size=" + list.size();
                        Log.d("appdev_melnovel", message);

                        for (PurchaseHistoryRecord row: list) {
                            message = logTag + "onPurchaseHistoryResponse: INAPP: record=" + row.toString();
                            Log.d("appdev_melnovel", message);
                        }
                    }

                    // Silent so a background recheck shows no toasts, and with refresh so missing
                    // INAPP features lose their flags.
                    queryPurchases(BillingClient.SkuType.INAPP, true, true);
                }
            };

            PurchaseHistoryListener subsListener = new PurchaseHistoryListener() {
                @Override
                public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                    String message = logTag + "onPurchaseHistoryResponse: SUBS: " + "result=" + billingResult.a + ", " + billingResult.b;
                    Log.d("appdev_melnovel", message);

                    if (list != null) {
                        message = logTag + "onPurchaseHistoryResponse: SUBS: size=" + list.size();
                        Log.d("appdev_melnovel", message);

                        for (PurchaseHistoryRecord row: list) {
                            message = logTag + "onPurchaseHistoryResponse: SUBS: record=" + row.toString();
                            Log.d("appdev_melnovel", message);
                        }
                    }

                    // SUBS uses refresh false, so feature flags are cleared only from the INAPP
                    // answer.
                    queryPurchases(BillingClient.SkuType.SUBS, true, false);
                }
            };

            billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, inappListener);
            billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, subsListener);
        } catch (Exception ex) {
            // Covers only exceptions thrown while starting the two queries; code inside the
            // callbacks runs later, outside this try.
            message = this.logTag + "refreshCacheAndRecheckPurchases: error: " + ex;
            Log.e("appdev_melnovel", message);
        }
    }

    /**
     * Default consume callback: it only logs the result, so a failed consume gets no follow-up
     * from here.
     */
    @Override
    public void onConsumeResponse(BillingResult result, String purchaseToken) {
        String message = this.logTag + "onConsumeResponse:" + result.a + ", " + result.b;
        Log.d("appdev_melnovel", message);
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult result) {
        String message = this.logTag + "onAcknowledgePurchaseResponse:" + result.a + ", " + result.b;
        Log.d("appdev_melnovel", message);
    }

    /**
     * Creates a new client, stores it in billingClient and binds to the Play Store billing
     * service. A null connectionListener gets the default below, and a null purchaseListener makes
     * this the purchase listener. Outcomes decided here are reported synchronously through
     * onBillingSetupFinished, while a successful bind returns without calling it.
     */
    public void startConnection(List<String> inapp, List<String> subs, BillingConnectionListener connectionListener, PurchaseListener purchaseListener) {
        Log.d("appdev_melnovel", this.logTag + "startConnection");

        Context appContext = this.context;
        if (purchaseListener == null) {
            purchaseListener = this;
        }
        // The context check comes before billingClient is replaced, so a null context throws and
        // leaves any existing client in place.
        if (appContext == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        // Replaces any previous client without ending it, so endConnection should run first when
        // an older client is still bound.
        BillingClientImpl iclient = new BillingClientImpl(null, appContext, purchaseListener);
        this.billingClient = iclient;

        if (connectionListener == null) {
            // The default listener shows donate_play_billing_disconnected on disconnect while a
            // client exists, and it reports onProductDetailsError in that case and on every failed
            // setup.
            connectionListener = new BillingConnectionListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    String message = logTag + "onBillingServiceDisconnected:" + (billingClient == null);
                    Log.e("appdev_melnovel", message);

                    if (billingClient != null) {
                        Toast toast = Toast.makeText(context, context.getResources().getString(R.string.donate_play_billing_disconnected), Toast.LENGTH_LONG);
                        toast.show();
                    }

                    if (listener != null) {
                        listener.onProductDetailsError();
                    }
                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    String message = logTag + "onBillingSetupFinished:" + (billingClient == null) + "," + billingResult.a + ", " + billingResult.b;
                    Log.d("appdev_melnovel", message);

                    // On OK it silently re-applies owned purchases, then starts the product
                    // queries. Both flags are set true first and cleared only for non-null SKU
                    // lists, so a null list counts as already loaded; with both lists null no
                    // query runs and the listener is never called.
                    if (billingResult.a == BillingClient.BillingResponseCode.OK) {
                        if (billingClient != null) {
                            queryAllPurchases(true);

                            List<String> genericQueryInappSkus = inapp;
                            List<String> genericQuerySubsSkus = subs;

                            subsLoaded = true;
                            inappLoaded = true;

                            // A fresh list for each setup keeps details from an earlier connection
                            // out of this round's result.
                            productDetails = new ArrayList<>();
                            message = logTag + "getProductList: querying...";
                            Log.d("appdev_melnovel", message);

                            if (genericQueryInappSkus != null) {
                                inappLoaded = false;
                                queryProductDetails(genericQueryInappSkus, false);
                            }

                            if (genericQuerySubsSkus != null) {
                                subsLoaded = false;
                                queryProductDetails(genericQuerySubsSkus, true);
                            }
                        }
                    } else {
                        // Failure toasts are checked in order: BILLING_UNAVAILABLE, then the Play
                        // Store VPN check, then a generic disconnected message. In every failure
                        // case the listener gets onProductDetailsError.
                        if (billingResult.a == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                            if (billingClient != null) {
                                Toast toast = Toast.makeText(context, context.getResources().getString(R.string.donate_billing_unavailable), Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else if (isGooglePlayBlocked()) {
                            message = logTag + "startConnection: google play is blocked internet";
                            Log.d("appdev_melnovel", message);

                            if (billingClient != null) {
                                String packageName = NetworkUtils.getApplicationName(
                                        context,
                                        "com.android.vending");
                                Toast toast = Toast.makeText(
                                        context,
                                        String.format(context.getResources().getString(R.string.donate_with_google_play_blocked), packageName),
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else if (billingClient != null) {
                            Toast toast = Toast.makeText(context, context.getResources().getString(R.string.donate_play_billing_disconnected), Toast.LENGTH_LONG);
                            toast.show();
                        }

                        if (listener != null) {
                            listener.onProductDetailsError();
                        }
                    }
                }
            };
        }

        BillingResult setupResult;
        // The setup result comes from isReady and the state value a: 1 gives ALREADY_CONNECTING
        // and 3 gives SERVICE_DISCONNECTED, each reported synchronously, and any other value
        // starts a bind.
        if (iclient.isReady()) {
            LogHelper.logMessage("BillingClient", "Service connection is valid. No need to re-initialize.");
            setupResult = BillingResponses.OK;
        } else {
            int state = iclient.a;
            if (state == 1) {
                LogHelper.logWarning("BillingClient", "Client is already in the process of connecting to billing service.");
                setupResult = BillingResponses.ALREADY_CONNECTING;
            } else if (state == 3) {
                LogHelper.logWarning("BillingClient", "Client was already closed and can't be reused. Please create another instance.");
                setupResult = BillingResponses.SERVICE_DISCONNECTED;
            } else {
                // a is set to 1 while binding, returns to 0 below if no service could be bound,
                // and is set to 3 by endConnection.
                iclient.a = 1;
                BroadcastManager broadcastManager = iclient.d;
                PurchasesReceiver receiver = (PurchasesReceiver) broadcastManager.receiver;
                Context receiverContext = (Context) broadcastManager.context;
                IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                // The registered flag keeps the PURCHASES_UPDATED receiver from being registered
                // twice on the same receiver object.
                if (!receiver.registered) {
                    receiverContext.registerReceiver((PurchasesReceiver) receiver.manager.receiver, filter);
                    receiver.registered = true;
                }
                LogHelper.logMessage("BillingClient", "Starting in-app billing setup.");
                // The connection listener is handed to BillingServiceConnection before binding;
                // after a successful bind this method returns without reporting anything itself.
                iclient.g = new BillingServiceConnection(iclient, connectionListener);
                Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                serviceIntent.setPackage("com.android.vending");
                // Only the first resolved service is considered, and it must belong to
                // com.android.vending and have a class name; anything else falls through to
                // BILLING_UNAVAILABLE, with a warning logged when service info exists.
                List<ResolveInfo> services = iclient.e.getPackageManager().queryIntentServices(serviceIntent, 0);
                if (services != null && !services.isEmpty()) {
                    ServiceInfo serviceInfo = services.get(0).serviceInfo;
                    if (serviceInfo != null) {
                        String packageName = serviceInfo.packageName;
                        String className = serviceInfo.name;
                        String message;
                        if ("com.android.vending".equals(packageName) && className != null) {
                            ComponentName component = new ComponentName(packageName, className);
                            Intent bindIntent = new Intent(serviceIntent);
                            bindIntent.setComponent(component);
                            // The bind intent carries the value of b as playBillingLibraryVersion.
                            bindIntent.putExtra("playBillingLibraryVersion", iclient.b);
                            // On success the method returns here, so the onBillingSetupFinished
                            // call at the end runs only for outcomes that did not bind.
                            if (iclient.e.bindService(bindIntent, iclient.g, Context.BIND_AUTO_CREATE)) {
                                LogHelper.logMessage("BillingClient", "Service was bonded successfully.");
                                return;
                            }
                            message = "Connection to Billing service is blocked.";
                        } else {
                            message = "The device doesn't have valid Play Store.";
                        }
                        LogHelper.logWarning("BillingClient", message);
                    }
                }
                // Reached when no service resolved, its info was null, the package or class did
                // not match, or bindService returned false; the default listener then shows
                // donate_billing_unavailable.
                iclient.a = 0;
                LogHelper.logMessage("BillingClient", "Billing service unavailable on device.");
                setupResult = BillingResponses.BILLING_UNAVAILABLE;
            }
        }
        connectionListener.onBillingSetupFinished(setupResult);
    }

    /**
     * Tears the client down in order: unregister the purchase receiver, detach the listener from
     * the service connection, unbind, then stop the executor. Whatever throws, a is set to 3 and
     * billingClient becomes null, so later calls take the client-null paths until startConnection
     * runs again.
     */
    public void endConnection() {
        if (billingClient != null) {
            Log.d("appdev_melnovel", this.logTag + "endConnection");

            BillingClientImpl iclient = (BillingClientImpl) billingClient;
            try {
                iclient.d.unregisterReceiver();
                BillingServiceConnection connection = iclient.g;
                if (connection != null) {
                    // Both fields change while holding connection.lock, so code that reads them
                    // under the same lock sees them change together.
                    synchronized (connection.lock) {
                        connection.listener = null;
                        connection.disconnected = true;
                    }
                }
                // Unbinds only when both g and f are set, while f is cleared either way.
                if (iclient.g != null && iclient.f != null) {
                    LogHelper.logMessage("BillingClient", "Unbinding from service.");
                    iclient.e.unbindService(iclient.g);
                    iclient.g = null;
                }
                iclient.f = null;
                ExecutorService executor = iclient.r;
                if (executor != null) {
                    // shutdownNow interrupts running tasks and discards queued ones, so work still
                    // in flight may never complete.
                    executor.shutdownNow();
                    iclient.r = null;
                }
            } catch (Exception ex) {
                LogHelper.logWarning("BillingClient", "There was an exception while ending connection: " + ex);
            } finally {
                iclient.a = 3;
            }
            billingClient = null;
        }
    }

    /**
     * Starts the buy flow for one SkuDetails and returns true only when the buy intent was
     * obtained and ProxyBillingActivity was started; the purchase outcome itself is not part of
     * the return value. Failures before the intent is launched are reported to the receiver's
     * listener and also give false.
     */
    public boolean launchPurchase(Activity activity, SkuDetails details) {
        // A blocked Play Store returns false before lastSku is set, while a blocked Play services
        // package only shows a warning toast and the flow continues.
        if (this.isGooglePlayBlocked()) {
            Log.d("appdev_melnovel", this.logTag + "launchPurchase: google play is blocked internet");
            String packageName = NetworkUtils.getApplicationName(
                    context,
                    "com.android.vending");
            Toast toast = Toast.makeText(
                    context,
                    String.format(context.getResources().getString(R.string.donate_with_google_play_blocked), packageName),
                    Toast.LENGTH_LONG);
            toast.show();
            return false;
        } else if (preferences.getVpnStatus() == 1 && this.packageChecker.isUseVpnByPackage("com.google.android.gms", 0, preferences.getNetworkType())) {
            Log.d("appdev_melnovel", this.logTag + "launchPurchase: google play services is blocked internet");
            String packageName = NetworkUtils.getApplicationName(
                    context,
                    "com.google.android.gms");
            Toast toast = Toast.makeText(
                    context,
                    String.format(context.getResources().getString(R.string.donate_with_google_play_services_blocked), packageName),
                    Toast.LENGTH_LONG);
            toast.show();
        }

        // Recorded before the client check, so lastSku changes even when the flow cannot start.
        this.lastSku = details.getSku();

        if (this.billingClient == null) {
            Log.d("appdev_melnovel", this.logTag + "launchPurchase:helper null");
            return false;
        } else {
            ArrayList<SkuDetails> skuDetailsList = new ArrayList<SkuDetails>();
            skuDetailsList.add(details);

            boolean success = true;

            if (skuDetailsList.isEmpty()) {
                throw new IllegalArgumentException("SkuDetails must be provided.");
            }
            for (int i = 0; i < skuDetailsList.size(); i++) {
                if (skuDetailsList.get(i) == null) {
                    throw new IllegalArgumentException("SKU cannot be null.");
                }
            }
            // Items of type play_pass_subs are exempt from both the same-type check and the
            // same-c() check.
            if (skuDetailsList.size() > 1) {
                SkuDetails firstListed = skuDetailsList.get(0);
                String firstType = firstListed.getType();
                for (int i = 0; i < skuDetailsList.size(); i++) {
                    SkuDetails item = skuDetailsList.get(i);
                    if (!firstType.equals("play_pass_subs") && !item.getType().equals("play_pass_subs") && !firstType.equals(item.getType())) {
                        throw new IllegalArgumentException("SKUs should have the same type.");
                    }
                }
                String firstPackageName = firstListed.c();
                for (int i = 0; i < skuDetailsList.size(); i++) {
                    SkuDetails item = skuDetailsList.get(i);
                    if (!firstType.equals("play_pass_subs") && !item.getType().equals("play_pass_subs") && !firstPackageName.equals(item.c())) {
                        throw new IllegalArgumentException("All SKUs must have the same package name.");
                    }
                }
            }

            PurchaseFlowParams buyParams = new PurchaseFlowParams();
            // hasPackageName is true whenever the first item's c() is non-empty, and that alone
            // makes the flow require extra-params support through k below.
            buyParams.hasPackageName = !skuDetailsList.get(0).c().isEmpty();
            buyParams.accountId = null;
            buyParams.obfuscatedProfileId = null;
            buyParams.oldSku = null;
            buyParams.oldSkuPurchaseToken = null;
            buyParams.prorationMode = 0;
            buyParams.skuDetailsList = skuDetailsList;
            buyParams.vrPurchaseFlow = false;

            BillingClientImpl iclient = (BillingClientImpl) this.billingClient;
            BillingResult result;
            launch:
            {
                // Each precondition failure reports its result to the listener held by the
                // receiver in d and leaves the labeled block, skipping intent construction.
                if (!iclient.isReady()) {
                    result = BillingResponses.SERVICE_DISCONNECTED;
                    ((PurchasesReceiver) iclient.d.receiver).listener.onPurchasesUpdated(result, null);
                    break launch;
                }

                ArrayList<SkuDetails> flowSkuDetails = new ArrayList<>();
                flowSkuDetails.addAll(buyParams.skuDetailsList);
                SkuDetails firstDetails = flowSkuDetails.get(0);
                String skuType = firstDetails.getType();
                // Subscriptions need h, replacing an old SKU needs i, extra params need k, and
                // more than one item needs p; each missing flag produces its own unsupported
                // result.
                if (skuType.equals("subs") && !iclient.h) {
                    LogHelper.logWarning("BillingClient", "Current client doesn't support subscriptions.");
                    result = BillingResponses.SUBSCRIPTIONS_NOT_SUPPORTED;
                    ((PurchasesReceiver) iclient.d.receiver).listener.onPurchasesUpdated(result, null);
                    break launch;
                }

                String oldSku = buyParams.oldSku;
                if (oldSku != null && !iclient.i) {
                    LogHelper.logWarning("BillingClient", "Current client doesn't support subscriptions update.");
                    result = BillingResponses.SUBSCRIPTIONS_UPDATE_NOT_SUPPORTED;
                    ((PurchasesReceiver) iclient.d.receiver).listener.onPurchasesUpdated(result, null);
                    break launch;
                }

                // Example: a single inapp item whose c() is non-empty makes hasExtraParams true,
                // so a client with k false stops here with EXTRA_PARAMS_NOT_SUPPORTED.
                boolean hasExtraParams = buyParams.vrPurchaseFlow || buyParams.accountId != null
                        || buyParams.obfuscatedProfileId != null || buyParams.prorationMode != 0 || buyParams.hasPackageName;
                if (hasExtraParams && !iclient.k) {
                    LogHelper.logWarning("BillingClient", "Current client doesn't support extra params for buy intent.");
                    result = BillingResponses.EXTRA_PARAMS_NOT_SUPPORTED;
                    ((PurchasesReceiver) iclient.d.receiver).listener.onPurchasesUpdated(result, null);
                    break launch;
                }

                if (flowSkuDetails.size() > 1 && !iclient.p) {
                    LogHelper.logWarning("BillingClient", "Current client doesn't support multi-item purchases.");
                    result = BillingResponses.MULTI_ITEM_NOT_SUPPORTED;
                    ((PurchasesReceiver) iclient.d.receiver).listener.onPurchasesUpdated(result, null);
                    break launch;
                }

                String skuDescription = "";
                // Joins each SkuDetails' string form with a comma and space for the log line and
                // the failure messages below.
                for (int i = 0; i < flowSkuDetails.size(); i++) {
                    skuDescription = skuDescription + flowSkuDetails.get(i);
                    if (i < flowSkuDetails.size() - 1) {
                        skuDescription = skuDescription + ", ";
                    }
                }
                LogHelper.logMessage("BillingClient", "Constructing buy intent for " + skuDescription + ", item type: " + skuType);

                Callable<?> buyIntentCallable;
                // With k set, every optional value goes into a Bundle and BuyIntentCallable
                // receives a chosen apiVersion. Without it, a BillingCallable carrying only the
                // SKU details and type, or the old-SKU params, is used.
                if (iclient.k) {
                    Bundle extraParams = new Bundle();
                    extraParams.putString("playBillingLibraryVersion", iclient.b);
                    if (buyParams.prorationMode != 0) {
                        extraParams.putInt("prorationMode", buyParams.prorationMode);
                    }
                    if (!TextUtils.isEmpty(buyParams.accountId)) {
                        extraParams.putString("accountId", buyParams.accountId);
                    }
                    if (!TextUtils.isEmpty(buyParams.obfuscatedProfileId)) {
                        extraParams.putString("obfuscatedProfileId", buyParams.obfuscatedProfileId);
                    }
                    if (buyParams.vrPurchaseFlow) {
                        extraParams.putBoolean("vr", true);
                    }
                    if (!TextUtils.isEmpty(buyParams.oldSku)) {
                        extraParams.putStringArrayList("skusToReplace",
                                new ArrayList<>(Arrays.asList(new String[]{buyParams.oldSku})));
                    }
                    if (!TextUtils.isEmpty(buyParams.oldSkuPurchaseToken)) {
                        extraParams.putString("oldSkuPurchaseToken", buyParams.oldSkuPurchaseToken);
                    }
                    if (!TextUtils.isEmpty(null)) {
                        extraParams.putString("oldSkuPurchaseId", null);
                    }
                    if (!TextUtils.isEmpty(null)) {
                        extraParams.putString("paymentsPurchaseParams", null);
                    }
                    // enablePendingPurchases is sent only when both l and q are true.
                    if (iclient.l && iclient.q) {
                        extraParams.putBoolean("enablePendingPurchases", true);
                    }

                    ArrayList<String> skuDetailsTokens = new ArrayList<>();
                    ArrayList<String> offerIdTokens = new ArrayList<>();
                    ArrayList<String> offerIds = new ArrayList<>();
                    ArrayList<Integer> offerTypes = new ArrayList<>();
                    boolean hasOfferIdTokens = false;
                    boolean hasOfferIds = false;
                    boolean hasOfferTypes = false;
                    // The three offer lists get one entry per item, including empty strings and
                    // zeros, so positions match the item order; each list is sent only if some
                    // entry is non-empty or non-zero. Example: two items where only the second has
                    // offer_id x give SKU_OFFER_ID_LIST with an empty first entry and x second.
                    for (int i = 0; i < flowSkuDetails.size(); i++) {
                        SkuDetails item = flowSkuDetails.get(i);
                        // Unlike the offer lists, skuDetailsTokens collects only non-empty tokens,
                        // so its positions need not match the items.
                        if (!item.b.optString("skuDetailsToken").isEmpty()) {
                            skuDetailsTokens.add(item.b.optString("skuDetailsToken"));
                        }
                        String offerIdToken = "";
                        try {
                            // The offer id token is read by parsing a as JSON, and a parse failure
                            // leaves it empty.
                            offerIdToken = new JSONObject(item.a).optString("offer_id_token");
                        } catch (JSONException ex) {
                            // an unparsable entry is sent with an empty offer id token
                        }
                        String offerId = item.b.optString("offer_id");
                        int offerType = item.b.optInt("offer_type");
                        offerIdTokens.add(offerIdToken);
                        hasOfferIdTokens |= !TextUtils.isEmpty(offerIdToken);
                        offerIds.add(offerId);
                        hasOfferIds |= !TextUtils.isEmpty(offerId);
                        offerTypes.add(Integer.valueOf(offerType));
                        hasOfferTypes |= offerType != 0;
                    }
                    if (!skuDetailsTokens.isEmpty()) {
                        extraParams.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                    }
                    // Offer id tokens need n; without it the whole launch fails with
                    // OFFER_ID_TOKEN_NOT_SUPPORTED rather than omitting them.
                    if (hasOfferIdTokens) {
                        if (!iclient.n) {
                            result = BillingResponses.OFFER_ID_TOKEN_NOT_SUPPORTED;
                            ((PurchasesReceiver) iclient.d.receiver).listener.onPurchasesUpdated(result, null);
                            break launch;
                        }
                        extraParams.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
                    }
                    if (hasOfferIds) {
                        extraParams.putStringArrayList("SKU_OFFER_ID_LIST", offerIds);
                    }
                    if (hasOfferTypes) {
                        extraParams.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes);
                    }
                    // hasSkuPackageName records whether skuPackageName was added and feeds the
                    // apiVersion choice below.
                    boolean hasSkuPackageName;
                    if (!TextUtils.isEmpty(firstDetails.c())) {
                        extraParams.putString("skuPackageName", firstDetails.c());
                        hasSkuPackageName = true;
                    } else {
                        hasSkuPackageName = false;
                    }
                    if (!TextUtils.isEmpty(null)) {
                        extraParams.putString("accountName", null);
                    }
                    // The first item is the main SKU given to the callable, and additionalSkus and
                    // additionalSkuTypes list the rest in order.
                    if (flowSkuDetails.size() > 1) {
                        ArrayList<String> additionalSkus = new ArrayList<>(flowSkuDetails.size() - 1);
                        ArrayList<String> additionalSkuTypes = new ArrayList<>(flowSkuDetails.size() - 1);
                        for (int i = 1; i < flowSkuDetails.size(); i++) {
                            additionalSkus.add(flowSkuDetails.get(i).getSku());
                            additionalSkuTypes.add(flowSkuDetails.get(i).getType());
                        }
                        extraParams.putStringArrayList("additionalSkus", additionalSkus);
                        extraParams.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                    }
                    // A PROXY_PACKAGE extra on the launching Activity's intent is forwarded with
                    // that package's installed versionName, or with the literal text package not
                    // found when the lookup fails.
                    if (!TextUtils.isEmpty(activity.getIntent().getStringExtra("PROXY_PACKAGE"))) {
                        String proxyPackage = activity.getIntent().getStringExtra("PROXY_PACKAGE");
                        extraParams.putString("proxyPackage", proxyPackage);
                        try {
                            extraParams.putString("proxyPackageVersion",
                                    iclient.e.getPackageManager().getPackageInfo(proxyPackage, 0).versionName);
                        } catch (PackageManager.NameNotFoundException ex) {
                            extraParams.putString("proxyPackageVersion", "package not found");
                        }
                    }
                    // Chosen in order: 15 when o and hasSkuPackageName are both true, else 9 when
                    // l is true, else 7 for a VR flow, else 6. Example: o false and l true give 9.
                    int apiVersion = iclient.o && hasSkuPackageName ? 15 : iclient.l ? 9 : buyParams.vrPurchaseFlow ? 7 : 6;
                    buyIntentCallable = new BuyIntentCallable(iclient, apiVersion, firstDetails, skuType, buyParams, extraParams);
                } else {
                    buyIntentCallable = oldSku != null
                            ? new BillingCallable(iclient, buyParams, firstDetails)
                            : new BillingCallable(iclient, firstDetails, skuType);
                }

                // The Future is awaited for up to 5000 ms. If g returns null, get throws
                // NullPointerException, which the general catch reports as SERVICE_DISCONNECTED.
                Future<?> buyIntentFuture = iclient.g(buyIntentCallable, 5000L, null);
                try {
                    Bundle buyIntentBundle = (Bundle) buyIntentFuture.get(5000L, TimeUnit.MILLISECONDS);
                    int responseCode = LogHelper.getResponseCode(buyIntentBundle, "BillingClient");
                    String debugMessage = LogHelper.getDebugMessage(buyIntentBundle, "BillingClient");
                    // A non-zero code read from the bundle becomes a BillingResult passed to f,
                    // and launchPurchase then returns false.
                    if (responseCode != 0) {
                        LogHelper.logWarning("BillingClient", "Unable to buy item, Error response code: " + responseCode);
                        result = new BillingResult();
                        result.a = responseCode;
                        result.b = debugMessage;
                        iclient.f(result);
                        break launch;
                    }
                    // The PendingIntent from the bundle is handed to ProxyBillingActivity, started
                    // from the caller's Activity; result OK only means the flow was started.
                    Intent intent = new Intent(activity, ProxyBillingActivity.class);
                    intent.putExtra("BUY_INTENT", (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT"));
                    activity.startActivity(intent);
                    result = BillingResponses.OK;
                } catch (TimeoutException | CancellationException ex) {
                    // A timeout or cancellation reports SERVICE_TIMEOUT and any other exception
                    // reports SERVICE_DISCONNECTED; both go to the receiver's listener and make
                    // the method return false.
                    LogHelper.logWarning("BillingClient",
                            "Time out while launching billing flow: ; for sku: " + skuDescription + "; try to reconnect");
                    result = BillingResponses.SERVICE_TIMEOUT;
                    ((PurchasesReceiver) iclient.d.receiver).listener.onPurchasesUpdated(result, null);
                } catch (Exception ex) {
                    LogHelper.logWarning("BillingClient",
                            "Exception while launching billing flow: ; for sku: " + skuDescription + "; try to reconnect");
                    result = BillingResponses.SERVICE_DISCONNECTED;
                    ((PurchasesReceiver) iclient.d.receiver).listener.onPurchasesUpdated(result, null);
                }
            }

            Log.i("appdev_melnovel", this.logTag + "launchPurchase:" + result.a + ", " + result.b);

            // Only a result whose code equals OK gives true; every exit from the launch block and
            // every caught exception has already set a non-OK result.
            if (result.a == BillingClient.BillingResponseCode.OK) {
                return success;
            } else {
                success = false;
                return success;
            }
        }
    }
}
