/* Stand-in for androidx.work's WorkContinuation: enqueues the request it was begun with. */
package androidx.work;

public class WorkContinuation {

    private final WorkManager manager;
    private final OneTimeWorkRequest work;

    WorkContinuation(WorkManager manager, OneTimeWorkRequest work) {
        this.manager = manager;
        this.work = work;
    }

    public void enqueue() {
        manager.run(work);
    }
}
