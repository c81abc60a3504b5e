package fonts;

import android.graphics.Typeface;

import content.res.TypefaceCallback;

import graphics.FontTypefaceBuilder;

/**
 * Runnable that hands a fetched typeface to the callback; a null callback drops it silently.
 */
public class TypefaceReplyTask implements Runnable {
    public final ReplyReceiver callback;
    public final Typeface typeface;

    public TypefaceReplyTask(FontRequestHost host, ReplyReceiver callback, Typeface typeface) {
        this.callback = callback;
        this.typeface = typeface;
    }

    @Override
    public void run() {
        // callback must be a FontTypefaceBuilder.ReplyHolder, otherwise this cast throws
        // ClassCastException.
        TypefaceCallback typefaceCallback = ((FontTypefaceBuilder.ReplyHolder) this.callback).callback;
        if (typefaceCallback != null) {
            typefaceCallback.onTypefaceRetrieved(this.typeface);
        }
    }
}
