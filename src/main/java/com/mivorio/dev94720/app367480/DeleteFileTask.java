package com.mivorio.dev94720.app367480;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the listener on the main thread whether every
 * file is gone.
 */
final class DeleteFileTask
        extends AsyncTask
{
    private final DeleteListener listener;

    DeleteFileTask(DeleteListener listener)
    {
        this.listener = listener;
    }

    /**
     * Params are the paths of the files. A file already gone counts as deleted; a null path or
     * no path at all gives false.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
        if (params == null || params.length == 0)
            return Boolean.FALSE;
        boolean allDeleted = true;
        for (Object param : params)
        {
            if (param == null)
            {
                allDeleted = false;
                continue;
            }
            File file = new File(param.toString());
            if (file.exists() && !file.delete())
                allDeleted = false;
        }
        return Boolean.valueOf(allDeleted);
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        if (this.listener != null)
            this.listener.onDeleteResult(Boolean.TRUE.equals(result));
    }
}
