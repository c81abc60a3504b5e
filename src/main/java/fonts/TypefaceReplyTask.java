/*
 * Runnable that hands a retrieved typeface to the FontCallback held by a
 * FontTypefaceBuilder.ReplyHolder, and does nothing when that holder has no FontCallback.
 */
package fonts;

import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat.FontCallback;
import androidx.core.provider.FontsContractCompat.FontRequestCallback;

import graphics.FontTypefaceBuilder;

public class TypefaceReplyTask implements Runnable {
    public final FontRequestCallback callback;
    public final Typeface typeface;

    public TypefaceReplyTask(FontRequestHost host, FontRequestCallback callback, Typeface typeface) {
        this.callback = callback;
        this.typeface = typeface;
    }

    @Override
    public void run() {
        // The callback must be a FontTypefaceBuilder.ReplyHolder, or this cast throws
        // ClassCastException. The host passed to the constructor is not kept.
        FontCallback typefaceCallback = ((FontTypefaceBuilder.ReplyHolder) this.callback).callback;
        if (typefaceCallback != null) {
            typefaceCallback.onFontRetrieved(this.typeface);
        }
    }
}
