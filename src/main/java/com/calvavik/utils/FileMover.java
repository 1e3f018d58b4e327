package com.calvavik.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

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
     * Closes the input. A destination that cannot be opened is reported as a plain IOException:
     * SplashAsyncTask reads FileNotFoundException as a missing asset.
     */
    public void moveIt() throws IOException {
        try {
            BitmapUtil.writeIStoFile(inputStream, destinationPath);
        } catch (FileNotFoundException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            inputStream.close();
        }
        new File(destinationPath).setExecutable(true);
    }
}
