/*
 * Dialog button listener that only dismisses the dialog, for buttons that need no other action.
 */
package app.melnovel.support;

import android.content.DialogInterface;

// =============================================================================================================
public class DismissClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
