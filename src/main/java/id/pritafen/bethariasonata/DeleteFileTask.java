package id.pritafen.bethariasonata;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute, then tells the listener whether it was deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteFileListener {
        void onDeleted(boolean deleted);
    }

    private final DeleteFileListener listener;

    public DeleteFileTask(DeleteFileListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (listener != null) {
            listener.onDeleted(deleted);
        }
    }
}
