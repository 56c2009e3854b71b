/* Stand-in for androidx.work's WorkerParameters: holds the id of the work being run. */
package androidx.work;

import java.util.UUID;

public class WorkerParameters {

    private final UUID id;

    WorkerParameters(UUID id) {
        this.id = id;
    }

    public UUID getId() {
        return id;
    }
}
