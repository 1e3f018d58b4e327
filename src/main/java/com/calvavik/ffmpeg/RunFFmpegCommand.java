/*
 * Starts command tasks on the shared thread pool and can cancel the most recently started one.
 */
package com.calvavik.ffmpeg;

import android.content.Context;
import android.os.AsyncTask;

public class RunFFmpegCommand {

    /**
     * Holds only the newest task. Each executeCommand call replaces it, so stopRunningProcesses
     * reaches only that task.
     */
    private FFmpegCommandExecuteAsyncTask ffmpegCommandExecuteAsyncTask;

    public void executeCommand(final Context context, final String[] command, final IFFmpegCommandManager manager) {
        // A null array throws NullPointerException here, before any task is created.
        if (command.length == 0) {
            throw new IllegalArgumentException("FFmpeg command cannot be empty");
        }


        ffmpegCommandExecuteAsyncTask = new FFmpegCommandExecuteAsyncTask(context, command, manager);
        // Uses the thread pool executor so that several commands can run at the same time instead
        // of queuing on the serial default executor.
        ffmpegCommandExecuteAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void stopRunningProcesses() {
        if (ffmpegCommandExecuteAsyncTask != null) {
            if (!ffmpegCommandExecuteAsyncTask.isCancelled()) {
                // Interrupts the worker thread. The finally block in doInBackground destroys the
                // process when run ends, and the manager receives no outcome callbacks.
                ffmpegCommandExecuteAsyncTask.cancel(true);
            }
        }
    }

}
