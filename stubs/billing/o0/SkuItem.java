// Stand-in for part of Google Play's billing library (the Play billing service is not rebuilt).
package o0;

/** One SKU asked for in a product details query. */
public class SkuItem {
    public final String sku;

    public SkuItem(String sku) {
        this.sku = sku;
    }
}
