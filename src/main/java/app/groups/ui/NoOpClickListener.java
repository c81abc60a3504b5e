/*
 * Dialog click listener that does nothing on click and keeps nothing from the manager passed to
 * its constructor.
 */
package app.groups.ui;

import android.content.DialogInterface;

public class NoOpClickListener implements DialogInterface.OnClickListener {

    public NoOpClickListener(AppGroupManager manager) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
