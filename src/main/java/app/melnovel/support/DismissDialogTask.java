/*
 * Wraps ProgressHelper.dismissDialog as a Runnable, so dismissing the dialog can be passed to code
 * that runs Runnables.
 */
package app.melnovel.support;

public class DismissDialogTask implements Runnable {
  public final ProgressHelper progressHelper;

  public DismissDialogTask(final ProgressHelper progressHelper) {
    this.progressHelper = progressHelper;
  }

  @Override
  public void run() {
    progressHelper.dismissDialog();
  }
}
