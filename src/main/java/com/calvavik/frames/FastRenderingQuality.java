/*
 * Appends FFmpeg options for fast encoding: constant rate factor 25 with the ultrafast preset.
 */
package com.calvavik.frames;

import java.util.ArrayList;

public class FastRenderingQuality implements FfmpegRenderingQuality {
    @Override
    public void addQualitySettings(ArrayList<String> args) {
        args.add("-crf");
        args.add("25");
        args.add("-preset");
        args.add("ultrafast");

    }
}
