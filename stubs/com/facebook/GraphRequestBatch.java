// Stand-in for the Facebook SDK's GraphRequestBatch: requests sent together, then the batch callbacks.
package com.facebook;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The SDK's batch is itself a List of its requests; this stub offers no list methods.
 */
public class GraphRequestBatch {
    private final List<GraphRequest> requests;
    private final List<Callback> callbacks = new ArrayList<>();

    public GraphRequestBatch(GraphRequest... requests) {
        this(Arrays.asList(requests));
    }

    public GraphRequestBatch(Collection<GraphRequest> requests) {
        this.requests = new ArrayList<>(requests);
    }

    /** Called after every request's own callback. */
    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public GraphRequestAsyncTask executeAsync() {
        GraphRequestAsyncTask task = new GraphRequestAsyncTask(this);
        task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    List<GraphRequest> getRequests() {
        return requests;
    }

    List<Callback> getCallbacks() {
        return callbacks;
    }

    public interface Callback {
        void onBatchCompleted(GraphRequestBatch batch);
    }
}
