package dev.soldavo.android.melnovel;

/** Posted after {@link GroupInsertTask} to scroll the list to its position. */
public class GroupInsertRefresh implements Runnable {

    public final GroupInsertTask task;

    public GroupInsertRefresh(GroupInsertTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Posted by GroupInsertTask, so the scroll runs only after the new items are in the list.
        MainActivity.AppListAdapter.scrollToPosition(task.adapter, task.position);
    }
}
