/*
 * A thread factory whose threads all share one name and set their own priority before running the
 * task.
 */
package fonts;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

/**
 * Makes the font threads: each runs under the given name at the given process priority.
 */
public class PriorityThreadFactory implements ThreadFactory {
    public final String threadName;
    public final int priority;

    public PriorityThreadFactory(String threadName, int priority) {
        this.threadName = threadName;
        this.priority = priority;
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        return new Thread(this.threadName) {
            @Override
            public void run() {
                // Process.setThreadPriority acts on the calling thread, so it has to run inside
                // the new thread's run method.
                Process.setThreadPriority(priority);
                runnable.run();
            }
        };
    }
}
