/*
 * Only a nested font request callback is shown here; it stores, in a final field, the resources
 * font callback it is constructed with.
 */
package graphics;

import androidx.core.content.res.ResourcesCompat.FontCallback;
import androidx.core.provider.FontsContractCompat.FontRequestCallback;

/**
 * Typeface side of the font loader; androidx.core.graphics.TypefaceCompat builds the typefaces.
 */
public class FontTypefaceBuilder {
    /**
     * A font request callback holding the resources font callback that its replies go to.
     */
    public static class ReplyHolder extends FontRequestCallback {
        public final FontCallback callback;

        public ReplyHolder(FontCallback callback) {
            this.callback = callback;
        }
    }
}
