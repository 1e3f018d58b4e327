package com.calvavik.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes a stream to a file. The files it moves include the ffmpeg program, so the result is left
 * executable for its owner.
 */
public class FileMover {

    private InputStream inputStream;
    private String destinationPath;

    public FileMover(InputStream inputStream, String destinationPath) {
        this.inputStream = inputStream;
        this.destinationPath = destinationPath;
    }

    /**
     * Closes both streams. A destination that cannot be opened is reported as a plain IOException:
     * SplashAsyncTask reads FileNotFoundException as a missing asset.
     */
    public void moveIt() throws IOException {
        File destination = new File(destinationPath);
        OutputStream outputStream;
        try {
            outputStream = new FileOutputStream(destination);
        } catch (FileNotFoundException e) {
            inputStream.close();
            throw new IOException(e.getMessage(), e);
        }
        try {
            byte[] buffer = new byte[1024];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
            outputStream.flush();
        } finally {
            inputStream.close();
            outputStream.close();
        }
        destination.setExecutable(true);
    }
}
