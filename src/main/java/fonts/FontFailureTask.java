/*
 * Runnable holding a font request callback for a failed font request. Running it only reads the
 * callback's FontCallback.
 */
package fonts;

import androidx.core.content.res.ResourcesCompat.FontCallback;
import androidx.core.provider.FontsContractCompat.FontRequestCallback;

import graphics.FontTypefaceBuilder;

public class FontFailureTask implements Runnable {
    public final FontRequestCallback callback;

    /**
     * Only the callback is kept, and host and reason are dropped. run casts the callback to
     * FontTypefaceBuilder.ReplyHolder, so any other callback type makes it throw
     * ClassCastException.
     */
    public FontFailureTask(FontRequestHost host, FontRequestCallback callback, int reason) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // The callback is only read here; no failure notification is sent.
        FontCallback typefaceCallback = ((FontTypefaceBuilder.ReplyHolder) this.callback).callback;
    }
}
