/*
 * Loads frame layouts from the asset "proframes.txt" into a static list, one frame per block of
 * lines, with blocks separated by an empty line. A line without ';' sets the frame's size and rate
 * settings, and a line with ';' adds one part. Ids count up from 0 in file order, so each id is
 * also the frame's list index. newInstance rebuilds the shared list on every call.
 */
package com.calvavik.frames;

import android.app.Activity;

import com.calvavik.utils.LogService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Frames {
    private static final String TAG = Frames.class.getSimpleName();

    /**
     * Static, so every caller sees the list most recently rebuilt by createFrames.
     */
    private static ArrayList<Frame> frames = new ArrayList<Frame>();

    private static Frames instance;

    private Frames() {
    }

    public static Frames newInstance(Activity activity) {
        if (instance == null) {
            instance = new Frames();
        }

        // Runs even when the instance already exists, so each call clears and re-reads the asset.
        createFrames(activity);

        return instance;
    }

    public Frame getFrameWithId(int frame_id) {
        // The id is a list index, so an id at or past getFramesCount throws
        // IndexOutOfBoundsException.
        return frames.get(frame_id);
    }

    public int getFramesCount() {
        return frames.size();
    }

    private static void createFrames(Activity activity) {
        final String framesName = "proframes.txt";

        int frame_count = 0;
        try {
            // Cleared before the asset is opened, so an IOException leaves only the frames read
            // before the failure.
            frames.clear();
            LogService.log(TAG, "framesName  :" + framesName);
            BufferedReader framesReader = new BufferedReader(new InputStreamReader(activity.getAssets().open(framesName)));

            String line = "";

            // Frames are separated by empty lines
            while ((line = framesReader.readLine()) != null) {
                Frame frame = new Frame();
                frame.setFrame_id(frame_count);

                do {

                    // A header line, e.g. "300 200 true 2", gives width 300, height 200, withRate
                    // true and rate type 2; the fourth field is read only when the flag is true.
                    if (!line.contains(";")) {
                        String[] fd = line.split(" ");
                        int width = Integer.parseInt(fd[0]);
                        int height = Integer.parseInt(fd[1]);
                        boolean withRate = Boolean.parseBoolean(fd[2]);

                        frame.setWidth(width);
                        frame.setHeight(height);
                        frame.setWithRate(withRate);

                        if (withRate) {
                            frame.setRateType(Integer.parseInt(fd[3]));
                        }
                    } else {
                        // A part line, e.g. "1 0;2 3", places the part at column 1, row 0 with
                        // width 2 and height 3.
                        String[] mainPart = line.split(";");
                        String[] place = mainPart[0].split(" ");
                        String[] dems = mainPart[1].split(" ");

                        int c_place = Integer.parseInt(place[0]);
                        int r_place = Integer.parseInt(place[1]);
                        int c_width = Integer.parseInt(dems[0]);
                        int r_height = Integer.parseInt(dems[1]);


                        FramePart part = new FramePart(c_place, r_place, c_width, r_height);
                        frame.addPart(part);
                    }

                    // Reading here ends the frame at end of file or at an empty line, and the
                    // outer loop's next read starts the following frame.
                    line = framesReader.readLine();
                } while (line != null && !line.equals(""));

                frame_count++;

                frames.add(frame);

            }
            framesReader.close();

        } catch (IOException ignored) {
        }
    }
}
