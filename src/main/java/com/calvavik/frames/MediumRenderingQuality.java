/*
 * Appends ffmpeg quality options to the argument list: constant rate factor 20 with the medium
 * preset.
 */
package com.calvavik.frames;

import java.util.ArrayList;

public class MediumRenderingQuality implements FfmpegRenderingQuality {

    @Override
    public void addQualitySettings(ArrayList<String> cmd) {
        cmd.add("-crf");
        cmd.add("20");
        cmd.add("-preset");
        cmd.add("medium");
    }
}
