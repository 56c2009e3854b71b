/* Stand-in for androidx.work's OneTimeWorkRequest: a worker class to run once, with its own id. */
package androidx.work;

import java.util.UUID;

public class OneTimeWorkRequest {

    final Class<? extends ListenableWorker> workerClass;
    final UUID id = UUID.randomUUID();

    private OneTimeWorkRequest(Class<? extends ListenableWorker> workerClass) {
        this.workerClass = workerClass;
    }

    public static class Builder {
        private final Class<? extends ListenableWorker> workerClass;

        public Builder(Class<? extends ListenableWorker> workerClass) {
            this.workerClass = workerClass;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(workerClass);
        }
    }
}
