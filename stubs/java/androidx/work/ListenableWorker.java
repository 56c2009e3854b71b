/* Stand-in for androidx.work's ListenableWorker: a worker built from a context and its parameters, and its Result. */
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {

    private final Context appContext;
    private final WorkerParameters workerParams;

    /**
     * Keeps the context and parameters but offers no getters for them, unlike the library class.
     */
    public ListenableWorker(Context appContext, WorkerParameters workerParams) {
        this.appContext = appContext;
        this.workerParams = workerParams;
    }

    public abstract static class Result {

        private final String name;

        Result(String name) {
            this.name = name;
        }

        public static Result success() {
            return new Result("Success") { };
        }

        public static Result failure() {
            return new Result("Failure") { };
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
