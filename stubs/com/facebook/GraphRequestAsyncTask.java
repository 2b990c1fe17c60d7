// Stand-in for the Facebook SDK's GraphRequestAsyncTask: answers its requests in the background, calls back on the main thread; cancel stops an upload.
package com.facebook;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GraphRequestAsyncTask extends AsyncTask<Void, Void, List<GraphResponse>> {
    private final GraphRequestBatch batch;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public GraphRequestAsyncTask(GraphRequest... requests) {
        this(new GraphRequestBatch(requests));
    }

    public GraphRequestAsyncTask(GraphRequestBatch batch) {
        this.batch = batch;
    }

    @Override
    protected List<GraphResponse> doInBackground(Void... voids) {
        List<GraphResponse> responses = new ArrayList<>();
        // Requests are answered one at a time and a cancel skips the rest; the SDK sends several
        // requests as one HTTP call.
        for (GraphRequest request : batch.getRequests()) {
            if (isCancelled()) {
                break;
            }
            responses.add(request.answer((current, max) -> {
                if (isCancelled()) {
                    return false;
                }
                if (request.getCallback() instanceof GraphRequest.OnProgressCallback) {
                    mainHandler.post(() -> ((GraphRequest.OnProgressCallback) request.getCallback()).onProgress(current, max));
                }
                return true;
            }));
        }
        return responses;
    }

    @Override
    protected void onPostExecute(List<GraphResponse> responses) {
        for (GraphResponse response : responses) {
            if (response.getRequest().getCallback() != null) {
                response.getRequest().getCallback().onCompleted(response);
            }
        }
        for (GraphRequestBatch.Callback callback : batch.getCallbacks()) {
            callback.onBatchCompleted(batch);
        }
    }
}
