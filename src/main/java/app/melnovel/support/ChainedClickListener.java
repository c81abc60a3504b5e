/*
 * Runs a wrapped dialog click listener, then dismisses the dialog, so any listener gains
 * close-on-click behavior.
 */
package app.melnovel.support;

import android.content.DialogInterface;

public class ChainedClickListener implements DialogInterface.OnClickListener {
    public final DialogInterface.OnClickListener listener;

    public ChainedClickListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

    // =============================================================================================================
    @Override
    public void onClick(DialogInterface dialog, int position) {
        listener.onClick(dialog, position);
        // Dismissal follows the delegate, which still sees the dialog open.
        dialog.dismiss();
    }
}
