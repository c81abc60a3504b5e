/*
 * Keeps a Context together with the system AlarmManager looked up from it, so alarm code can reach
 * both through one object; TAG prefixes log messages.
 */
package app.dialog;

import android.app.AlarmManager;
import android.content.Context;

import app.log.LogTags;

public class AlarmManagerHolder {
    //-------------------------------------------------------------------------------
    // Fields and Constructors
    public static final String TAG = LogTags.buildTag(AlarmManagerHolder.class, new StringBuilder(), ": ");
    public final Context context;
    public final AlarmManager alarmManager;

    public AlarmManagerHolder(Context context) {
        this.context = context;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
