package com.jalsaro.suaraadzanmerduoffline;

import android.os.AsyncTask;

/**
 * Deletes a file off the main thread. SKELETON: to be completed (issue 5).
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return false;
    }
}
