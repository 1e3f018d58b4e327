/*
 * Works with RunFFmpegCommand, which creates one task per command. Before the command starts, run
 * executes chmod 700 on the project directory and waits for it. The manager receives onStart, then
 * one onProgress for each output line, then either onSuccess or onFailure, then onFinish with the
 * accumulated output. That output begins with the command itself. doInBackground destroys the
 * child process in every case once run returns or throws.
 */
package com.calvavik.ffmpeg;

import android.content.Context;
import android.os.AsyncTask;

import com.calvavik.utils.Constant;
import com.calvavik.utils.LogService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * Runs one command line as a child process and publishes each output line as progress. The result
 * is true only if no error keyword appeared before the output ended and the process exited with
 * status 0. Manager callbacks run on the main thread.
 */
public class FFmpegCommandExecuteAsyncTask extends AsyncTask<Void, String, Boolean> {

    private Process process;
    private String[] ffmpegCommand;
    private Context context;
    private IFFmpegCommandManager commandManager;
    /**
     * Written on the background thread and read in onPostExecute, which runs only after
     * doInBackground has returned.
     */
    private String ffmpegOutput = "";

    public FFmpegCommandExecuteAsyncTask(Context context, String[] ffmpegCommand, IFFmpegCommandManager commandManager) {
        this.context = context;
        this.ffmpegCommand = ffmpegCommand;
        this.commandManager = commandManager;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (commandManager != null) {
            commandManager.onStart();
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

        // publishProgress is always called with a single line, so only the first value is
        // forwarded.
        if(values != null && values[0] != null){
            if (commandManager != null) {
                commandManager.onProgress(values[0]);
            }
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Any exception, including an IOException from starting either process, turns into false.
        boolean result = false;
        try {
            result = run(ffmpegCommand);
        } catch (Exception e) {
            result = false;
        } finally {
            // Also destroys the child when reading stopped early at an error keyword and the
            // process may still be running.
            killProcess();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (commandManager != null) {
            // If the task was cancelled, AsyncTask calls onCancelled instead of this method, so
            // the manager then gets none of these callbacks.
            if (result) {
                commandManager.onSuccess();
            } else {
                commandManager.onFailure(ffmpegOutput);
            }
            commandManager.onFinish(ffmpegOutput);
        }
    }

    public  boolean run(String[] cmdAttribs) throws IOException {
        // For example, the arguments ffmpeg, -i and a.mp4 add the line "[ffmpeg, -i, a.mp4]" to
        // the output.
        ffmpegOutput += "\n" + Arrays.asList(cmdAttribs).toString();

        LogService.log("FFMPEG_PROCESS_COMMAND11", "COMMAND ----- \n" + Arrays.asList(cmdAttribs).toString());

        // Make the project directory accessible before running ffmpeg
        String[] args = {"/system/bin/chmod", "700", Constant.getProjectDir(context)};

        // Only waited for. Its exit status is not checked, so a failed chmod does not stop the
        // command.
        Process chmodProcess = new ProcessBuilder(args).redirectErrorStream(true).start();

        try {
            chmodProcess.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();

        }
        chmodProcess.destroy();


        LogService.log("COMMAND", Arrays.asList(cmdAttribs).toString());


        ProcessBuilder processBuilder = new ProcessBuilder(cmdAttribs);
        // ffmpeg writes its log to stderr, so merging it into stdout lets the loop below see those
        // lines and check them for keywords.
        processBuilder.redirectErrorStream(true);
        process = processBuilder.start();

        String line = "";

        boolean isSuccess = true;

        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

        // readLine returns null only once the process closes its output stream.
        while ((line = reader.readLine()) != null) {


            LogService.log("FFMPEG_PROCESS_COMMAND11", line);
            ffmpegOutput += "\n" + line;
            publishProgress(line);

            // Stop reading as soon as ffmpeg reports an error
            if (line.contains("failed") || line.contains("no frame") || (line.contains("not found") || line.contains("could not find codec"))) {
                // Matching is a case-sensitive substring test. "Conversion failed!" stops the
                // loop, but "Failed to open" does not.
                isSuccess = false;
                break;
            }
        }

        LogService.log("FFMPEG_PROCESS_COMMAND", ffmpegOutput);

        // The exit code is consulted only when no keyword was hit. Any status other than 0 makes
        // the result false.
        if (isSuccess) {
            try {
                isSuccess = process.waitFor() == 0;
            } catch (InterruptedException e) {
                isSuccess = false;
            }
        }

        return isSuccess;
    }

    /**
     * exitValue throws while the process is still running. Returns true when no process has been
     * started yet.
     */
    public boolean isProcessCompleted() {
        try {
            if(process != null){
                process.exitValue();
            }

            return true;
        } catch (IllegalThreadStateException e) {
            return false;
        }
    }

    /**
     * process stays null until run starts the command, so calling this earlier does nothing.
     */
    public void killProcess(){
        if(process != null){
            process.destroy();
        }
    }

}
