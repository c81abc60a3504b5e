package fonts;

import androidx.core.content.res.ResourcesCompat.FontCallback;
import androidx.core.provider.FontsContractCompat.FontRequestCallback;

import graphics.FontTypefaceBuilder;

/**
 * Task for a failed font request; callback must be a FontTypefaceBuilder.ReplyHolder or the cast
 * in run throws ClassCastException.
 */
public class FontFailureTask implements Runnable {
    public final FontRequestCallback callback;
    public final int reason;

    public FontFailureTask(FontRequestHost host, FontRequestCallback callback, int reason) {
        this.callback = callback;
        this.reason = reason;
    }

    @Override
    public void run() {
        FontCallback typefaceCallback = ((FontTypefaceBuilder.ReplyHolder) this.callback).callback;
        if (typefaceCallback != null) {
            typefaceCallback.onFontRetrievalFailed(this.reason);
        }
    }
}
