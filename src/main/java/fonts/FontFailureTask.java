package fonts;

import content.res.TypefaceCallback;

import graphics.FontTypefaceBuilder;

/**
 * Task for a failed font request; callback must be a FontTypefaceBuilder.ReplyHolder or the cast
 * in run throws ClassCastException.
 */
public class FontFailureTask implements Runnable {
    public final ReplyReceiver callback;

    public FontFailureTask(FontRequestHost host, ReplyReceiver callback, int reason) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // The callback is only read here; no failure notification is sent.
        TypefaceCallback typefaceCallback = ((FontTypefaceBuilder.ReplyHolder) this.callback).callback;
    }
}
