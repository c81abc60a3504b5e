/*
 * Shows a donation screen with three one-time and three recurring price options, labels them from
 * product details delivered by a DonationBilling callback, and starts a purchase for whichever
 * option is picked. onCreate builds the views and opens the billing connection with both product
 * id lists. onProductDetails then labels the buttons and reveals the layout, or closes the screen
 * when nothing arrives. onCheckedChanged keeps one option checked across both button groups and
 * stores its product id in selectedSku, which onClick matches against skuDetailsList to launch the
 * purchase; onResume re-queries purchases and onDestroy ends the connection.
 */
package dev.soldavo.android.melnovel.billing;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Toast;

import com.android.billingclient.api.SkuDetails;

import base.BaseActivity;

import app.melnovel.support.DialogUtils;
import app.melnovel.support.DismissDialogTask;
import app.melnovel.support.PreferenceStore;
import app.melnovel.support.ProgressHelper;

import dev.soldavo.android.melnovel.lite.R;

import java.util.List;

import ui.listener.ErrorLogger;

public class BillingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
    DonationBilling.ProductDetailsListener {
  private static final String TAG = "BillingActivity:";
  public Context context;
  public DonationBilling billingHelper;
  /**
   * Written by the product details callback and read by onClick; volatile so a write made on any
   * thread is seen by later reads.
   */
  public volatile List<SkuDetails> skuDetailsList;
  public LinearLayout donateLayout, donateNowLayout;
  /**
   * Stays null until onCheckedChanged first runs, which onCreate triggers itself by checking the
   * third recurring button.
   */
  public String selectedSku;
  /**
   * Index i in each array lines up with entry i of donationSkus or subscriptionSkus, both for
   * price labels and for choosing the product id.
   */
  public RadioButton[] donateButtons, donateMonthlyButtons;
  public ProgressBar progressBar;
  public ProgressHelper progressHelper;

  /**
   * A one-time product at position i in donationSkus labels donateButtons[i] with its price; a
   * subscription at position i in subscriptionSkus labels donateMonthlyButtons[i] with its price
   * plus a period line. Ids missing from the lists give index -1 and are skipped.
   */
  @Override
  public void onProductDetails(List<SkuDetails> skuDetailsList) {
    Log.d("appdev_melnovel", TAG + "onProductsLoaded:" + (skuDetailsList == null ? "null" : skuDetailsList.size()));
    this.skuDetailsList = skuDetailsList;
    if (this.skuDetailsList != null && this.skuDetailsList.size() != 0) {
      for (SkuDetails skuDetails : skuDetailsList) {
        if (skuDetails.getType().equals("inapp")) {
          int index = DonationBilling.donationSkus.indexOf(skuDetails.getSku());
          if (index >= 0 && index < donateButtons.length) {
            donateButtons[index].setText(skuDetails.b.optString("price"));
          }
        } else if (skuDetails.getType().equals("subs")) {
          int index = DonationBilling.subscriptionSkus.indexOf(skuDetails.getSku());
          if (index >= 0 && index < donateButtons.length) {
            String priceStr = skuDetails.b.optString("price");
            String period = skuDetails.b.optString("subscriptionPeriod");
            // Example: a "P6M" period gives a two-line label, the price and then per_ps_month
            // formatted with 6.
            switch (period) {
              case "P1Y":
                priceStr += "\n" + context.getResources().getString(R.string.per_year);
                break;
              case "P1W":
                priceStr += "\n" + context.getResources().getString(R.string.per_week);
                break;
              case "P6M":
                priceStr += "\n" + String.format(context.getResources().getString(R.string.per_ps_month), 6);
                break;
              case "P3M":
                priceStr += "\n" + String.format(context.getResources().getString(R.string.per_ps_month), 3);
                break;
              case "P1M":
                priceStr += "\n" + context.getResources().getString(R.string.per_month);
                break;
              default:
                // Unknown period: show it as given
                priceStr += period;
                break;
            }
            donateMonthlyButtons[index].setText(priceStr);
          }
        }
      }
      // The spinner is hidden and the options shown only after labelling; a null or empty list
      // closes the screen instead.
      progressBar.setVisibility(View.INVISIBLE);
      donateLayout.setVisibility(View.VISIBLE);
    } else {
      Log.d("appdev_melnovel", TAG + "showProductList: empty");
      finish();
    }
  }


  /**
   * Any failure to load product details closes the screen.
   */
  @Override
  public void onProductDetailsError() {
    Log.d("appdev_melnovel", TAG + "onFinishActivityNeeded");
    finish();
  }

  /**
   * Only the donate-now layout is handled. The progress dialog appears first, then the chosen id
   * is looked up in skuDetailsList; the purchase starts only on a match while the helper still
   * exists, otherwise a short toast says donating is unavailable.
   */
  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.btn_donate_now_layout) {
      boolean ok = false;
      progressHelper.showDialog(R.string.please_wait, true);
      for (SkuDetails skuDetails : skuDetailsList) {
        if (selectedSku.equals(skuDetails.getSku())) {
          if (null != billingHelper) {
            billingHelper.launchPurchase(this, skuDetails);
            ok = true;
          }
          break;
        }
      }
      if (!ok) {
        Toast.makeText(context, context.getResources().getString(R.string.donate_unavailable_now), Toast.LENGTH_SHORT).show();
      }
      // The dialog closes at once when nothing launched, and after one second when a purchase flow
      // was started.
      progressHelper.handler.postDelayed(new DismissDialogTask(progressHelper), ok ? 1000L : 0L);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d("appdev_melnovel", TAG + "onCreate");
    PreferenceStore preferenceStore = new PreferenceStore(this);
    // The theme has to be set before setContentView so the inflated layout uses the light or dark
    // styling.
    setTheme(preferenceStore.isLightMode() ? R.style.TransparentThemeLight : R.style.TransparentThemeDark);
    setContentView(R.layout.activity_billing);

    context = this;
    progressHelper = new ProgressHelper(this);
    progressBar = (ProgressBar) findViewById(R.id.progress_bar);
    donateLayout = (LinearLayout) findViewById(R.id.donate_layout);
    donateNowLayout = (LinearLayout) findViewById(R.id.btn_donate_now_layout);
    donateNowLayout.setOnClickListener(this);
    donateButtons = new RadioButton[]{
        findViewById(R.id.btn_donate_5),
        findViewById(R.id.btn_donate_10),
        findViewById(R.id.btn_donate_25),
    };
    donateMonthlyButtons = new RadioButton[]{
        findViewById(R.id.btn_donate_2_m),
        findViewById(R.id.btn_donate_5_m),
        findViewById(R.id.btn_donate_10_m),
    };
    for (RadioButton donateButton : donateButtons) {
      donateButton.setOnCheckedChangeListener(this);
    }
    for (RadioButton donateButton : donateMonthlyButtons) {
      donateButton.setOnCheckedChangeListener(this);
    }
    // The donate-now layout starts disabled; the setChecked call below enables it straight away
    // while picking the third recurring option as the default.
    DialogUtils.setEnabledLayout(donateNowLayout, false);
    donateMonthlyButtons[2].setChecked(true);
    // Any exception while creating or connecting the helper is only logged, and the screen then
    // gets no product details.
    try {
      billingHelper = new DonationBilling(context, TAG, this);
      // Unlike the job service, no setup or purchase-update listener is passed here.
      billingHelper.startConnection(DonationBilling.donationSkus, DonationBilling.subscriptionSkus, null, null);
    } catch (Exception e) {
      Log.e("appdev_melnovel", TAG + "initBillingHelper: " + e);
    }
  }

  /**
   * The dialog is dismissed and the connection ended before super.onDestroy; nulling the helper
   * keeps onClick and onResume from using it afterwards.
   */
  @Override
  public void onDestroy() {
    Log.d("appdev_melnovel", TAG + "onDestroy");
    if (null != progressHelper) {
      progressHelper.dismissDialog();
    }
    try {
      if (null != billingHelper) {
        billingHelper.endConnection();
        billingHelper = null;
      }
    } catch (Exception e) {
      Log.e("appdev_melnovel", TAG + "stopBillingHelper: " + e);
    }
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
    Log.d("appdev_melnovel", TAG + " onPause");
  }

  /**
   * Each return to the foreground makes the helper re-query purchases; errors are only logged.
   */
  @Override
  public void onResume() {
    super.onResume();
    Log.d("appdev_melnovel", TAG + " onResume");
    try {
      if (null != billingHelper) {
        billingHelper.queryAllPurchases(true);
      }
    } catch (Exception e) {
      ErrorLogger.logError(TAG, " onResume: recheckPurchases: ", e, "appdev_melnovel");
    }
  }

  /**
   * Unchecking all six buttons also calls this listener with false, which returns at once, so only
   * the newly checked button drives the switch. That button is rechecked, the donate-now layout
   * enabled and selectedSku set; for example btn_donate_10 picks donationSkus.get(1). Any other
   * view id leaves all six unchecked.
   */
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    if (!isChecked) {
      return;
    }
    for (RadioButton radioButton : donateButtons) {
      radioButton.setChecked(false);
    }
    for (RadioButton radioButton : donateMonthlyButtons) {
      radioButton.setChecked(false);
    }
    switch (buttonView.getId()) {
      case R.id.btn_donate_5:
        donateButtons[0].setChecked(true);
        DialogUtils.setEnabledLayout(donateNowLayout, true);
        selectedSku = DonationBilling.donationSkus.get(0);
        break;
      case R.id.btn_donate_10:
        donateButtons[1].setChecked(true);
        DialogUtils.setEnabledLayout(donateNowLayout, true);
        selectedSku = DonationBilling.donationSkus.get(1);
        break;
      case R.id.btn_donate_25:
        donateButtons[2].setChecked(true);
        DialogUtils.setEnabledLayout(donateNowLayout, true);
        selectedSku = DonationBilling.donationSkus.get(2);
        break;
      case R.id.btn_donate_2_m:
        donateMonthlyButtons[0].setChecked(true);
        DialogUtils.setEnabledLayout(donateNowLayout, true);
        selectedSku = DonationBilling.subscriptionSkus.get(0);
        break;
      case R.id.btn_donate_5_m:
        donateMonthlyButtons[1].setChecked(true);
        DialogUtils.setEnabledLayout(donateNowLayout, true);
        selectedSku = DonationBilling.subscriptionSkus.get(1);
        break;
      case R.id.btn_donate_10_m:
        donateMonthlyButtons[2].setChecked(true);
        DialogUtils.setEnabledLayout(donateNowLayout, true);
        selectedSku = DonationBilling.subscriptionSkus.get(2);
        break;
      default:
        return;
    }

  }
}
