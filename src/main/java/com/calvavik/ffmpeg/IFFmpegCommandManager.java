/*
 * Receives one command task's lifecycle on the main thread: start, each output line, outcome and
 * finish.
 */
package com.calvavik.ffmpeg;

public interface IFFmpegCommandManager {

    void onStart();

    void onSuccess();

    void onProgress(String logMessage);

    void onFailure(String ffmpegOutput);

    void onFinish(String ffmpegOutput);
}
