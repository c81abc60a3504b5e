/*
 * Shows at most one non-cancelable ProgressDialog at a time on the given context. showDialog
 * replaces any current dialog, and dismissDialog does nothing when no dialog is showing or its
 * window is gone. A Handler bound to the context's main looper is also created and exposed.
 */
package app.melnovel.support;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.Toast;

public class ProgressHelper {
  public ProgressDialog progressDialog;
  public final Context context;
  public final Handler handler;

  public ProgressHelper(final Context context) {
    this.context = context;
    handler = new Handler(context.getMainLooper());
  }

  public void dismissDialog() {
    try {
      // The field is cleared only after a successful dismiss; a BadTokenException or an
      // IllegalArgumentException from a gone window leaves it set.
      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
        progressDialog = null;
      }
    } catch (final WindowManager.BadTokenException | IllegalArgumentException ignored) {
    }
  }

  public void showDialog(final int stringId, final boolean dialogPositionBottom) {
    try {
      // Dismissing first makes a second call replace the dialog rather than stack another. If the
      // window cannot host a dialog, the same string appears as a long toast.
      dismissDialog();
      progressDialog = new ProgressDialog(context);
      progressDialog.setCancelable(false);
      progressDialog.setMessage(context.getString(stringId));
      progressDialog.show();
      if (dialogPositionBottom) {
        DialogUtils.setDialogOnBottom(progressDialog);
      }
    } catch (final WindowManager.BadTokenException ex) {
      Toast.makeText(context, stringId, Toast.LENGTH_LONG).show();
    }
  }
}
