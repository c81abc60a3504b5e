// Stand-in for part of Google Play's billing library (the Play billing service is not rebuilt).
package o0;

/** A billing call's answer: a is the response code, b the debug message. */
public class BillingResult {
    /**
     * Public and settable, where the library's BillingResult exposes its code and message only
     * through getters.
     */
    public int a;
    public String b = "";

    public BillingResult() {
    }

    public BillingResult(int a, String b) {
        this.a = a;
        this.b = b;
    }
}
