/*
 * Loads, scales, rotates, watermarks and stores bitmaps, and reads frames and metadata from video
 * files. The main path is getBitmapImage: it first decodes a cached file in a given folder, sized
 * through getScale. If that fails, it loads the image from the network with getBitmap or through
 * Utils.getBitmap, then caches the result as JPEG with writeFile. The copy methods write
 * timestamped files into a temp folder under external storage. Image and video copies are also
 * added to MainActivity.copyOfOriginalMediaFilesList; all other methods keep no shared state.
 */
package com.calvavik.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import androidx.exifinterface.media.ExifInterface;

import com.calvavik.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * This class is used for Bitmap related operations
 */
public class BitmapUtil {

    /**
     * The cache file name is the decimal string of url.hashCode(), so the same url always finds
     * the same file in folderFile. Returns null only when the cache, the load and the decode all
     * fail.
     */
    public static Bitmap getBitmapImage(String url, File folderFile, int reqWidth, int reqHeight) {
        String filename = String.valueOf(url.hashCode());
        File imageFile = new File(folderFile, filename);
        Bitmap bmp = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            // The bounds-only pass reads just the header, so the sample size is known before any
            // pixel memory is used.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFile.getPath(), options);
            LogService.log("outWidth outHeight", options.outWidth + " " + options.outHeight);
            // For a cached 4000x3000 file with a 1000x1000 request, getScale returns
            // round(3000/1000) = 3, so the decoded bitmap is about 1333x1000.
            options.inSampleSize = getScale(options.outWidth, options.outHeight, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            bmp = BitmapFactory.decodeFile(imageFile.getPath(), options);
        } catch (OutOfMemoryError outOfMemoryError) {
            bmp = null;
            LogService.log("out of memory error", "***");
        } catch (Exception e) {
            bmp = null;
        }
        if (bmp == null) {
            LogService.log("selected url", url);
            // Any url starting with "http" (https included) is downloaded; every other string,
            // such as a local path, goes to Utils.getBitmap.
            bmp = url.startsWith("http") ? getBitmap(url, reqWidth, reqHeight) : Utils.getBitmap(url, reqWidth, reqHeight);
            if (bmp != null) {
                // Only a successful load is cached, so the next call for this url decodes from the
                // file instead of reloading.
                writeFile(bmp, imageFile);
            }
        }

        return bmp;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, replacing any existing file; the output is
     * closed here, while input is left open for the caller to close.
     */
    public static void writeIStoFile(InputStream input, String outputImagePath) throws IOException {
        try (OutputStream output = new FileOutputStream(outputImagePath)) {
            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
        }
    }

    /**
     * The image is fetched twice over two separate connections, because the bounds pass consumes
     * the first stream. Returns null when the url is malformed, the connection fails or the decode
     * fails.
     */
    public static Bitmap getBitmap(String urlStr, int reqWidth, int reqHeight) {
        Bitmap bm = null;
        InputStream is = null;
        try {
            URL url = new URL(urlStr);
            URLConnection ucon = url.openConnection();
            ucon.connect();
            is = ucon.getInputStream();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // FlushedInputStream makes skip requests run to completion, so the decoder does not
            // stop early when a network read briefly returns nothing.
            BitmapFactory.decodeStream(new FlushedInputStream(is), null, options);
            options.inSampleSize = getScale(options.outWidth, options.outHeight, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            // The first stream is closed before the second connection opens, so only one stream is
            // open at a time.
            is.close();
            ucon = url.openConnection();
            ucon.connect();
            is = ucon.getInputStream();
            bm = BitmapFactory.decodeStream(new FlushedInputStream(is), null, options);
        } catch (final OutOfMemoryError outOfMemoryError) {
            // Retries at two thirds of the requested size, dividing first: 900 by 600 becomes 600
            // by 400, and 100 becomes 66. Each retry opens two new connections, after the open
            // stream is closed.
            closeStream(is);
            return getBitmap(urlStr, reqWidth / 3 * 2, reqHeight / 3 * 2);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This also runs after the retry return in the OutOfMemoryError path; closing an
            // already closed stream there does no harm.
            closeStream(is);
        }
        return bm;
    }

    /**
     * Accepts null and closes nothing in that case. An IOException is printed and not passed on,
     * so callers can use this in catch and finally blocks.
     */
    private static void closeStream(InputStream is) {
        try {
            if (is != null) {
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces imageFile with a JPEG at quality 100. The whole encoded image is held in memory
     * before writing; a failed write is printed and leaves no file.
     */
    public static void writeFile(Bitmap bmp, File imageFile) {
        if (imageFile.exists()) {
            // The old file is removed before encoding. After any call, the file therefore holds
            // either the new image or nothing, never the previous contents.
            imageFile.delete();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        try {
            imageFile.createNewFile();
            try (FileOutputStream fo = new FileOutputStream(imageFile)) {
                fo.write(bytes.toByteArray());
            }
        } catch (Throwable e) {
            e.printStackTrace();
            imageFile.delete();
        }
    }

    /**
     * Follows the same steps as writeFile, but encodes lossless PNG. Quality 100 is ignored for
     * PNG, and transparency is kept, unlike JPEG.
     */
    public static void writeFilePNG(Bitmap bmp, File imageFile) {
        if (imageFile.exists()) {
            imageFile.delete();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        try {
            imageFile.createNewFile();
            try (FileOutputStream fo = new FileOutputStream(imageFile)) {
                fo.write(bytes.toByteArray());
            }
        } catch (Throwable e) {
            e.printStackTrace();
            imageFile.delete();
        }
    }

    /**
     * Performs the same steps as writeFile, producing JPEG at quality 100.
     */
    public static void writeFileJPG(Bitmap bmp, File imageFile) {
        if (imageFile.exists()) {
            imageFile.delete();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        try {
            imageFile.createNewFile();
            try (FileOutputStream fo = new FileOutputStream(imageFile)) {
                fo.write(bytes.toByteArray());
            }
        } catch (Throwable e) {
            e.printStackTrace();
            imageFile.delete();
        }
    }

    /**
     * Returns the frame near time, in microseconds, choosing a sync frame as the no-option
     * getFrameAtTime does. Returns null when the source cannot be opened or no frame is found.
     */
    public static Bitmap videoFrame(String videoPath, long time) {
        Bitmap image = null;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(videoPath);
            image = mmr.getFrameAtTime(time);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                // Release runs in finally, so the native retriever is freed even after a failure.
                // It is declared to throw IOException, hence the wider catch.
                mmr.release();
            } catch (RuntimeException | IOException ex) {
                LogService.log("videoFrame", "error ex: " + ex);
            }
        }
        return image;
    }

    public static int getDuration(String videoPath) {
        int duration = 0;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(videoPath);
            // A missing duration key makes parseInt fail with a NumberFormatException, a
            // RuntimeException. It is caught below, so the method returns 0 in milliseconds.
            duration = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                mmr.release();
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
            }
        }
        return duration;
    }

    /**
     * Returns the rotation in degrees from the video metadata. Unlike getDuration, nothing is
     * caught here, so an unreadable source or a missing key throws to the caller; the retriever
     * is released either way.
     */
    public static int getOrienation(String videoPath) throws IOException {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(videoPath);
            return Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        } finally {
            mmr.release();
        }
    }

    /**
     * Draws the tag text onto canvasBitmap in place, at the bottom right corner. The text size is
     * 4% of the bitmap height: a 1000-pixel-high bitmap gets size 40.
     */
    public static void writeWatermark(Bitmap canvasBitmap, int offset, int offsetx, int offsety, int backColor) {
        Canvas canvas = new Canvas(canvasBitmap);
        float textsize = canvasBitmap.getHeight() * 0.04F;
        Paint textPaint = new Paint();
        textPaint.setTextSize(textsize);
        // When the text is taller than offset, it is drawn in white, inset by twice offset.
        // Otherwise it is drawn in the inverse of backColor inside a band of height offset.
        if (textsize > offset) {
            textPaint.setColor(Color.WHITE);
            textPaint.setAntiAlias(true);
            float textWidth = textPaint.measureText("#Calvavik");
            canvas.drawText("#Calvavik", (canvasBitmap.getWidth() - textWidth) - (offset * 2) - offsetx, (canvasBitmap.getHeight()) - (offset * 2) - offsety, textPaint);
        } else {
            int alpha = Color.alpha(backColor);
            int red = Color.red(backColor);
            int blue = Color.blue(backColor);
            int green = Color.green(backColor);
            // Each colour channel is inverted while alpha is kept: opaque red (255,255,0,0)
            // becomes opaque cyan (255,0,255,255).
            textPaint.setColor(Color.argb(alpha, 0xFF & ~red, 0xFF & ~green, 0xFF & ~blue));
            textPaint.setAntiAlias(true);
            float textWidth = textPaint.measureText("#Calvavik");
            // With height 1000, offset 60 and textsize 40, the baseline sits at 1000 - 10 -
            // offsety, centring the text in the bottom band.
            canvas.drawText("#Calvavik", (canvasBitmap.getWidth() - textWidth) - offset - offsetx, (canvasBitmap.getHeight()) - ((offset - textsize) / 2) - offsety, textPaint);
        }
    }

    /**
     * Returns a decode sample size that is not limited to powers of two. A result of 0, such as
     * round(100/1000) for a 100x5000 image at 1000x1000, is treated as 1 by BitmapFactory.
     */
    public static int getScale(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // The ratio uses the shorter side against its own request: width for portrait images,
        // height for all others.
        if (width > reqWidth || height > reqHeight) {
            if (width < height) {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            } else {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            }
        }
        // Sets a floor for large images that the first rule left at 1. For 3000x2000 with a
        // 3000x3000 request, the rule gives 1, but 3000/2 = 1500 > 1024 gives 4. For 1024x500, the
        // rule gives 2.
        if (width >= 1024 || height > 1024) {
            if (inSampleSize == 1) {
                if (width > height) {
                    if (width / 2 > 1024) {
                        inSampleSize = 4;
                    } else {
                        inSampleSize = 2;
                    }
                } else {
                    if (height / 2 > 1024) {
                        inSampleSize = 4;
                    } else {
                        inSampleSize = 2;
                    }
                }
            }
        }
        LogService.log("scale", " " + inSampleSize);
        return inSampleSize;
    }

    /**
     * Writes the image for url to a fixed picture.jpg under Pictures and returns that path. The
     * folder is on external storage when mounted, otherwise in the app files directory. Each call
     * overwrites the same file. Returns null, writing nothing, when the image cannot be read.
     */
    public static String getPhotoUrl(Context context, String url, File cacheDir, int width, int height) {
        Bitmap bitmap = getBitmapImage(url, cacheDir, width, height);
        if (bitmap == null) {
            return null;
        }
        String parentPath;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            parentPath = Environment.getExternalStorageDirectory().toString() + File.separator + "Pictures";
        } else {
            parentPath = context.getFilesDir().getAbsolutePath() + File.separator + "Pictures";
        }

        File parentFile = new File(parentPath);

        if (!parentFile.exists()) {
            // mkdir creates only this last folder level, so the parent directory must already
            // exist.
            parentFile.mkdir();
        }

        String mediaFileName = parentPath + File.separator + "picture" + ".jpg";
        File mediaFile = new File(mediaFileName);
        writeFile(bitmap, mediaFile);
        // The bitmap is recycled once written, so callers get only the path; the cached copy in
        // cacheDir stays.
        bitmap.recycle();
        return mediaFileName;
    }

    /**
     * Reads the EXIF orientation of the file at pathToExifInformation; a missing tag counts as
     * normal. Only the three rotation values produce a rotated copy, which is returned, while
     * flips, transpose and transverse are only logged and bitmap itself is returned.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, String pathToExifInformation) {

        ExifInterface exifInterface;
        try {
            exifInterface = new ExifInterface(pathToExifInformation);
            int rotationInDegrees = 0;
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_UNDEFINED:
                    LogService.log("undefined", "#%#%^$&$");
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                    LogService.log("normal", "&&&&&&&l");
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    LogService.log("flip", "horizontal");
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    LogService.log("flip", "vertical");
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationInDegrees = 90;
                    // rotateImage returns a new bitmap; the original bitmap passed in is not
                    // recycled here, so the caller still owns it.
                    bitmap = rotateImage(rotationInDegrees, bitmap);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationInDegrees = 180;
                    bitmap = rotateImage(rotationInDegrees, bitmap);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationInDegrees = 270;
                    bitmap = rotateImage(rotationInDegrees, bitmap);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    LogService.log("transpose", "#%$*&^*(&");
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    LogService.log("transverse", "$#%#%^$^");
                    break;
            }
        } catch (IOException e) {
            // When the EXIF data cannot be read, the bitmap is returned unrotated.
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Rotates about the centre. createBitmap fits the rotated bounds, so 90 or 270 degrees turns
     * 400x300 into 300x400. A recycled source is returned as it is.
     */
    private static Bitmap rotateImage(int angle, Bitmap bitmapSrc) {
        if (!bitmapSrc.isRecycled()) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle, bitmapSrc.getWidth() / 2, bitmapSrc.getHeight() / 2);
            return Bitmap.createBitmap(bitmapSrc, 0, 0, bitmapSrc.getWidth(), bitmapSrc.getHeight(), matrix, false);
        }
        return bitmapSrc;
    }

    /* Decodes the image as RGB-565 and overwrites the file with it as JPEG. */
    public static void saveImageInCorrectColorScale(String outputImagePath) {

        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 stores 16 bits per pixel and drops alpha before the JPEG is written back.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        bitmap = BitmapFactory.decodeFile(outputImagePath, options);
        // A file that does not decode is left as it is.
        if (bitmap == null) {
            return;
        }

        FileOutputStream out = null;
        try {
            // Opening the stream empties the file. This happens only after the decode has
            // succeeded, so the pixels are already in memory.
            out = new FileOutputStream(outputImagePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            LogService.log("saveImageInCorrectColorScale", "save image bitmap ex: " + e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                LogService.log("saveImageInCorrectColorScale", "final save image bitmap ex: " + e);
            }
        }
    }

    /**
     * Re-encodes the image as JPEG at a new path. The path is recorded in the MainActivity list
     * before writing, and it is returned whether the write succeeds or not.
     */
    public static String saveCopyFromImage(String inputImagePath) {
        String OUTPUT_IMAGE_PATH = Environment.getExternalStorageDirectory().toString() +
                File.separator + "Calvavik" + "/" + Utils.FILE_TYPE_TEMP + "/image_" + System.currentTimeMillis() + "." + "jpg";
        MainActivity.copyOfOriginalMediaFilesList.add(OUTPUT_IMAGE_PATH);
        LogService.log("OUTPUT_IMAGE_PATH", OUTPUT_IMAGE_PATH);
        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();

        // A null result makes compress throw inside the try below; the error is logged and an
        // empty file is left at the returned path.
        bitmap = BitmapFactory.decodeFile(inputImagePath, options);


        FileOutputStream out = null;
        try {
            out = new FileOutputStream(OUTPUT_IMAGE_PATH);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            LogService.log("saveImageInCorrectColorScale", "save image bitmap ex: " + e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                LogService.log("saveImageInCorrectColorScale", "final save image bitmap ex: " + e);
            }
        }
        return OUTPUT_IMAGE_PATH;
    }



    /**
     * Copies the video byte for byte and records the new path in the MainActivity list. The path
     * is returned even if the copy failed.
     */
    public static String copyVideoFile(String videoPath) {
        File srcFile = new File(videoPath);

        String OUTPUT_VIDEO_PATH = Environment.getExternalStorageDirectory().toString() + File.separator
                + "Calvavik" + "/" + Utils.FILE_TYPE_TEMP + "/video_" + System.currentTimeMillis() + "." + "mp4";
        MainActivity.copyOfOriginalMediaFilesList.add(OUTPUT_VIDEO_PATH);

        File destFile = new File(OUTPUT_VIDEO_PATH);

        try (InputStream in = new FileInputStream(srcFile);
             OutputStream out = new FileOutputStream(destFile)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, so the test against 0 ends the copy there.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return destFile.getAbsolutePath();
    }


    /**
     * Follows the same copy steps as copyVideoFile, but the new path is not added to the
     * MainActivity list.
     */
    public static String copyGifFile(String gifPath) {
        File srcFile = new File(gifPath);

        String OUTPUT_GIF_PATH = Environment.getExternalStorageDirectory().toString() + File.separator
                + "Calvavik" + "/" + Utils.FILE_TYPE_TEMP + "/gif_" + System.currentTimeMillis() + "." + "gif";

        File destFile = new File(OUTPUT_GIF_PATH);

        try (InputStream in = new FileInputStream(srcFile);
             OutputStream out = new FileOutputStream(destFile)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return destFile.getAbsolutePath();
    }

    /**
     * The copy always gets an .aac name, whatever format the source is; it is not added to the
     * MainActivity list.
     */
    public static String copyAudioFile(String audioPath) {
        File srcFile = new File(audioPath);

        String OUTPUT_AUDIO_PATH = Environment.getExternalStorageDirectory().toString() + File.separator
                + "Calvavik" + "/" + Utils.FILE_TYPE_TEMP + "/audio_" + System.currentTimeMillis() + "." + "aac";

        File destFile = new File(OUTPUT_AUDIO_PATH);

        try (InputStream in = new FileInputStream(srcFile);
             OutputStream out = new FileOutputStream(destFile)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return destFile.getAbsolutePath();
    }

    /**
     * A stream wrapper whose skip keeps going until n bytes are skipped or the stream ends. Other
     * reads pass through unchanged.
     */
    static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                // A skip of 0 cannot tell a stall from the end of the stream. Reading one byte
                // resolves it: -1 ends the loop, and any other value counts as one skipped byte.
                // For n=100, skips of 60 and then 0 give a total of 61, and 39 more are requested.
                if (bytesSkipped == 0L) {
                    int b = read();
                    if (b < 0) {
                        break;
                    } else {
                        bytesSkipped = 1;
                    }
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }
}
