/*
 * Wraps an AlarmScheduler as a ScheduleListener so dialog listeners can reach it.
 */
package app.alarm;

import app.dialog.ScheduleBuilder;

public class SchedulerHolder implements ScheduleBuilder.ScheduleListener {
    public final AlarmScheduler scheduler;

    public SchedulerHolder(AlarmScheduler scheduler) {
        this.scheduler = scheduler;
    }
}
