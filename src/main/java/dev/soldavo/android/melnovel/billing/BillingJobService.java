/*
 * Runs a scheduled job that opens its own billing connection on a background HandlerThread, waits
 * for pending one-time donation purchases to be consumed, then finishes the job. onStartJob reads
 * the expected consume count and hands it to PurchaseHandler, which after a 30 second delay counts
 * qualifying purchases, may raise its targets and asks the helper to query purchases. The listener
 * classes report back through the handler's atomic counters. Every shown exit path goes through
 * scheduleJobFinish, which ends the connection and posts a single finish message that calls
 * jobFinished.
 */
package dev.soldavo.android.melnovel.billing;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import ui.listener.StringBuilderErrorLogger;

import tracing.MessageLogger;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class BillingJobService extends JobService {
  public static final int FLAG_NONE = 0;
  private static final String TAG = "BillingJobService:";
  private static final int MSG_HANDLE_PURCHASE = 1;
  private static final int MSG_FINISH_JOB = 2;
  /**
   * Owns the looper on which every PurchaseHandler message runs; it is quit in onDestroy.
   */
  public HandlerThread handlerThread;
  public PurchaseHandler purchaseHandler;
  public JobParameters jobParams;

  @Override
  public void onCreate() {
    super.onCreate();
    Log.d("appdev_melnovel", TAG + "onCreate");

    handlerThread = new HandlerThread("BillingJobService_TaskHandlerThread");
    handlerThread.start();
    purchaseHandler = new PurchaseHandler(this, this, handlerThread.getLooper());
  }

  @Override
  public void onDestroy() {
    Log.d("appdev_melnovel", TAG + "onDestroy");

    // Pending messages are cleared under the handler's lock so no check or finish starts after
    // teardown; quitSafely then lets the thread handle messages already due before it ends.
    synchronized (purchaseHandler) {
      purchaseHandler.removeMessages(MSG_HANDLE_PURCHASE);
      purchaseHandler.removeMessages(MSG_FINISH_JOB);
    }
    handlerThread.quitSafely();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.d("appdev_melnovel", TAG + "onStartCommand");
    if (null != intent && null != intent.getAction()) {
      Log.d("appdev_melnovel", TAG + "onStartCommand: action=" + intent.getAction());
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * A missing "consume_total" extra reads as 0. Returning true keeps the job running until the
   * finish message calls jobFinished.
   */
  @Override
  public boolean onStartJob(JobParameters params) {
    Log.d("appdev_melnovel", TAG + "onStartJob: " + (params != null));
    jobParams = params;
    int consumeTotal = 0;
    if (null != params) {
      consumeTotal = params.getExtras().getInt("consume_total");
    }
    purchaseHandler.startHandlePurchases(consumeTotal);
    return true;
  }

  /**
   * If a consume already succeeded the job ends without rescheduling; otherwise it asks to be
   * rescheduled, both through scheduleJobFinish and through the return value.
   */
  @Override
  public boolean onStopJob(JobParameters params) {
    boolean handled;
    synchronized (purchaseHandler) {
      handled = purchaseHandler.handled.get();
    }
    Log.d("appdev_melnovel", TAG + "onStopJob:handled=" + handled);
    purchaseHandler.scheduleJobFinish(!handled);
    return !handled;
  }

  /**
   * Holds the billing helper and the counters the listener classes update: consumeTarget is how
   * many consume responses to wait for, consumeCount how many arrived since the last check,
   * pendingConsume how many successes are still needed, handled whether any succeeded, and
   * canceled whether finishing has begun.
   */
  public static class PurchaseHandler extends Handler {
    public static final long TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(30);
    public String logTag;
    public BillingJobService service;
    public Context context;
    public DonationBilling billingHelper;
    public AtomicInteger pendingConsume = new AtomicInteger(0);
    public AtomicInteger consumeTarget = new AtomicInteger(0);
    public AtomicInteger consumeCount = new AtomicInteger(0);
    public AtomicBoolean canceled = new AtomicBoolean(false);
    public AtomicBoolean handled = new AtomicBoolean(false);

    public PurchaseHandler(Context context, BillingJobService service, Looper looper) {
      super(looper);
      logTag = TAG + PurchaseHandler.class.getSimpleName() + ":";
      this.context = context;
      this.service = service;
      // Any exception while creating or connecting the helper finishes the job without asking for
      // a reschedule.
      stopBillingHelper();
      try {
        billingHelper = new DonationBilling(this.context, logTag, new PurchaseLogListener(this));
        billingHelper.purchaseListener = new ConsumeListener(this);
        billingHelper.startConnection(null, null, new BillingSetupListener(this), new PurchaseUpdateListener(this));
      } catch (Exception e) {
        StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), logTag, "initBillingHelper: ", e, "appdev_melnovel");
        scheduleJobFinish(false);
      }
    }

    /**
     * Does nothing once the looper thread has died or finishing has begun, which is how a retry
     * from ConsumeListener is dropped after the job is done. Otherwise both targets take
     * consumeTotal and a purchase check is posted 30 seconds later.
     */
    public synchronized void startHandlePurchases(int consumeTotal) {
      if (!getLooper().getThread().isAlive()) {
        Log.d("appdev_melnovel", logTag + "startHandlePurchases:thread not alive");
        return;
      }
      if (canceled.get()) {
        Log.d("appdev_melnovel", logTag + "startHandlePurchases:requested cancel");
        return;
      }
      consumeTarget.set(consumeTotal);
      pendingConsume.set(consumeTotal);
      Message msg = Message.obtain();
      msg.what = MSG_HANDLE_PURCHASE;
      msg.arg1 = consumeTotal;
      sendMessageDelayed(msg, TIMEOUT_MILLIS);
    }

    @Override
    public void handleMessage(Message msg) {
      Log.d("appdev_melnovel", logTag + "handleMessage:msg=" + msg.what);
      switch (msg.what) {
        case MSG_HANDLE_PURCHASE:
          if (null == billingHelper) {
            Log.d("appdev_melnovel", logTag + "handleMessage:client null");
            scheduleJobFinish(true);
          } else {
            consumeCount.set(0);
            // Count in-app purchases that are still waiting to be consumed
            DonationBilling helper = billingHelper;
            BillingClient billingClient = helper.billingClient;
            int count = 0;
            if (null == billingClient) {
              MessageLogger.log(new StringBuilder(), helper.logTag, "countPendingConsumePurchases: client null",
                  "appdev_melnovel");
            } else {
              // Counts one-time purchases whose id is a donation id and not a subscription id, and
              // whose state equals 2.
              Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases("inapp");
              if (null != purchasesResult && null != purchasesResult.a) {
                for (Purchase purchase : purchasesResult.a) {
                  if (null != purchase) {
                    boolean validSku = helper.isDonationSku(purchase.getSku());
                    if (!DonationBilling.subscriptionSkus.contains(purchase.getSku()) && validSku
                        && purchase.getPurchaseState() == 2) {
                      count++;
                    }
                  }
                }
              }
            }
            // Example: a job started with consume_total 1 that finds 3 such purchases raises both
            // targets to 3, so three successful consumes are needed before finishing.
            if (count > consumeTarget.get()) {
              Log.e("appdev_melnovel", logTag + "handleMessage:consume=" + consumeTarget.get() + " >> " + count);
              consumeTarget.set(count);
              pendingConsume.set(count);
            }
            // A result below 1 is treated as no consume requested, so the job finishes without
            // reschedule; otherwise ConsumeListener drives what follows.
            if (billingHelper.queryAllPurchases(true) < 1) {
              Log.d("appdev_melnovel", logTag + "handleMessage:no request consume");
              scheduleJobFinish(false);
            }
          }
          break;
        case MSG_FINISH_JOB:
          // An arg1 of 1 requests a reschedule; without the params saved in onStartJob nothing is
          // reported.
          boolean reschedule = msg.arg1 == 1;
          Log.d("appdev_melnovel", TAG + "jobFinishedInternal: reschedule=" + reschedule + ",param="
              + (service.jobParams != null));
          JobParameters params = service.jobParams;
          if (null != params) {
            service.jobFinished(params, reschedule);
          }
          break;
      }
    }

    /**
     * Ends the connection on every call, but only the first call posts a finish: canceled flips to
     * true here and blocks later calls and startHandlePurchases. A pending purchase check is
     * dropped and the finish message goes to the front of the queue.
     */
    public synchronized void scheduleJobFinish(boolean reschedule) {
      stopBillingHelper();
      if (canceled.getAndSet(true)) {
        return;
      }
      if (!getLooper().getThread().isAlive()) {
        return;
      }
      removeMessages(MSG_HANDLE_PURCHASE);
      Message msg = obtainMessage();
      msg.what = MSG_FINISH_JOB;
      msg.arg1 = !reschedule ? 0 : 1;
      sendMessageAtFrontOfQueue(msg);
    }

    public final void stopBillingHelper() {
      try {
        if (null != billingHelper) {
          billingHelper.endConnection();
          billingHelper = null;
        }
      } catch (Exception e) {
        StringBuilderErrorLogger.appendAndLogError(new StringBuilder(), logTag, "stopBillingHelper: ", e, "appdev_melnovel");
      }
    }
  }

}
