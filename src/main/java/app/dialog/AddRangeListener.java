/*
 * Appends a blank ScheduleEntry to the dialog's adapter and scrolls the list to it.
 */
package app.dialog;

import android.view.View;
import android.widget.ListView;

import app.schedule.ScheduleEntry;

public class AddRangeListener implements View.OnClickListener {
    //-------------------------------------------------------------------------------
    // Fields and Constructors
    public final ScheduleBuilder dialog;
    public final ListView listView;

    public AddRangeListener(ScheduleBuilder dialog, ListView listView) {
        this.dialog = dialog;
        this.listView = listView;
    }
    //-------------------------------------------------------------------------------
    // Override Functions
    @Override
    public void onClick(View v) {
        dialog.adapter.add(new ScheduleEntry());
        // After the add, the new entry sits at index getCount() - 1, for example position 3 when
        // the adapter now holds four.
        listView.smoothScrollToPosition(dialog.adapter.getCount() - 1);
    }
}
