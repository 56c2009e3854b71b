/* Stand-in for androidx.work's Worker: a ListenableWorker whose work runs synchronously in doWork(). */
package androidx.work;

import android.content.Context;

public abstract class Worker extends ListenableWorker {

    public Worker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    public abstract Result doWork();
}
