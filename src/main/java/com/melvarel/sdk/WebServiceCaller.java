package com.melvarel.sdk;

import android.os.AsyncTask;

/**
 * Runs the call of WebServiceSyncCaller off the main thread, then hands its result to the callback
 * on the main thread.
 */
class WebServiceCaller extends WebServiceSyncCaller {

    WebServiceCaller(String endPoint, SMCallback callback) {
        super(endPoint, callback);
    }

    void execute(Object... params) {
        new AsyncTask<Object, Void, CallReturn>() {
            @Override
            protected CallReturn doInBackground(Object... callParams) {
                return executeCall(callParams);
            }

            @Override
            protected void onPostExecute(CallReturn callReturn) {
                afterExecute(callReturn);
            }
        }.execute(params);
    }
}
