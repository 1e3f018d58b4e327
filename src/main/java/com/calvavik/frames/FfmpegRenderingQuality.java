/*
 * Adds encoder quality flags to an FFmpeg argument list in place.
 */
package com.calvavik.frames;

import java.util.ArrayList;

public interface FfmpegRenderingQuality {
    void addQualitySettings(ArrayList<String> args);
}
