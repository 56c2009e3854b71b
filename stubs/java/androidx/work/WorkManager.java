/* Stand-in for androidx.work's WorkManager: runs each enqueued worker on a background thread and records how it finished. */
package androidx.work;

import android.app.ActivityThread;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WorkManager {

    private static final String TAG = "WorkManager";
    private static WorkManager instance;

    /** Each finished run as "<worker class name>:<result>". */
    public final List<String> finished = Collections.synchronizedList(new ArrayList<String>());

    private WorkManager() {
    }

    public static synchronized WorkManager getInstance() {
        if (instance == null) {
            instance = new WorkManager();
        }
        return instance;
    }

    public WorkContinuation beginWith(OneTimeWorkRequest work) {
        return new WorkContinuation(this, work);
    }

    void run(final OneTimeWorkRequest work) {
        // Each request gets a new thread and nothing is stored, unlike the library's persisted
        // work queue.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result;
                try {
                    Context context = ActivityThread.currentApplication();
                    ListenableWorker worker = work.workerClass
                            .getConstructor(Context.class, WorkerParameters.class)
                            .newInstance(context, new WorkerParameters(work.id));
                    // Only Worker subclasses can run: any other ListenableWorker fails this cast
                    // and is recorded as Failure, while the library also runs asynchronous
                    // workers.
                    result = String.valueOf(((Worker) worker).doWork());
                } catch (Throwable t) {
                    Log.e(TAG, "Worker " + work.workerClass.getName() + " failed", t);
                    result = ListenableWorker.Result.failure().toString();
                }
                String entry = work.workerClass.getName() + ":" + result;
                finished.add(entry);
                Log.i(TAG, "Work finished: " + entry);
            }
        }, "WorkManager-" + work.id).start();
    }
}
