/*
 * Logs product results at debug level: the list size, or "null" for a null list, and a fixed
 * message on error.
 */
package ui.listener;

import android.util.Log;

import com.android.billingclient.api.SkuDetails;

import dev.soldavo.android.melnovel.MainActivity;
import dev.soldavo.android.melnovel.billing.DonationBilling;

import java.util.List;

public class LoggingProductListener implements DonationBilling.ProductDetailsListener {

    public LoggingProductListener(MainActivity activity) {}
    @Override
    public void onProductDetails(List<SkuDetails> productDetails) {
        String size = (productDetails==null)? "null" : String.valueOf(productDetails.size());
        Log.d("appdev_melnovel", "MainActivity:"+"onProductsLoaded:"+size);
    }

    @Override
    public void onProductDetailsError() {
        Log.d("appdev_melnovel", "MainActivity:"+"onFinishActivityNeeded");
    }
}
