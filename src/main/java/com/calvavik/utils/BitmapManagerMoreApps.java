/*
 * Loads images by URL into ImageViews on one background thread, backed by an in-memory LRU cache
 * keyed by URL. displayImage serves a cache hit by posting a BitmapDisplayer to the view's
 * Activity UI thread. On a miss it blanks the view and pushes an ImageRef onto a shared stack,
 * starting the loader thread on first use. ImageQueueManager waits on that stack's monitor, takes
 * the oldest request and decodes it through BitmapUtil with cacheDir. It caches non-null results
 * and shows the bitmap only if the view's tag still equals the URL. Callers must tag each view
 * with its URL string, and each view's context must be an Activity.
 */
package com.calvavik.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.ImageView;

import androidx.collection.LruCache;

import java.io.File;
import java.util.Stack;

public class BitmapManagerMoreApps {

    private ImageQueue imageQueue = new ImageQueue();

    private LruCache<String, Bitmap> imageMap;

    private Thread imageLoaderThread = new Thread(new ImageQueueManager());

    private File cacheDir;

    public BitmapManagerMoreApps(Context context) {

        // The cache budget is one twelfth of the maximum heap, in KB. For example, a 256 MB heap
        // gives 262144 / 12 = 21845 KB.
        int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = (maxMemoryKb / 12);
        imageMap = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Entry size is in KB, matching the budget. A bitmap with 4000 row bytes and 500
                // rows counts 2000000 / 1024 = 1953 KB, and any bitmap under 1 KB counts as 0.
                return value.getRowBytes() * value.getHeight() / 1024;
            }
        };

        // Uses a "data/calvavik" folder under external storage when it is mounted; otherwise it
        // falls back to the app's own cache directory.
        if (android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED))
        {
            File sdCard = android.os.Environment.getExternalStorageDirectory();
            cacheDir = new File(sdCard, "data/calvavik");
        }

        else
            cacheDir = context.getCacheDir();

        // Creates the directory chain if absent, so it exists before any load receives it.
        if (!cacheDir.exists())
            cacheDir.mkdirs();
    }

    private void queueImage(String url, ImageView imageView, int width, int height)
    {
        // This ImageView might have been used for other images, so we clear
        // the queue of old tasks before starting.
        imageQueue.Clean(imageView);

        ImageRef p = new ImageRef(url, imageView, width, height);

        // Pushes and notifies while holding the stack's monitor, which wakes the loader blocked in
        // wait().
        synchronized (imageQueue.imageRefs) {
            imageQueue.imageRefs.push(p);
            imageQueue.imageRefs.notifyAll();
        }

        // Start thread if it's not started yet
        if (imageLoaderThread.getState() == Thread.State.NEW)
            imageLoaderThread.start();
    }

    /**
     * A hit is still posted via runOnUiThread, while a miss clears the view directly on the
     * calling thread.
     */
    public synchronized void displayImage(String url, ImageView imageView, int width, int height)
    {
        Bitmap bitmap = imageMap.get(url);

        if (bitmap != null) {
            BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bitmap, imageView);
            // Throws ClassCastException if the view's context is not an Activity.
            Activity displayImageActivity = (Activity) imageView.getContext();
            displayImageActivity.runOnUiThread(bmpDisplayer);
        }
        else
        {
            queueImage(url, imageView, width, height);
            imageView.setImageBitmap(null);
        }
    }

    private class BitmapDisplayer implements Runnable {

        Bitmap bitmap;

        ImageView imageView;

        public BitmapDisplayer(Bitmap bitmap, ImageView imageView)
        {
            if(this.bitmap != null)
                this.bitmap.recycle();

            this.bitmap = bitmap;
            this.imageView = imageView;
        }

        /**
         * A null bitmap clears the view, so a failed load leaves it empty.
         */
        public void run()
        {
            if (bitmap != null) {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageBitmap(bitmap);
            }
            else
                imageView.setImageBitmap(null);
        }
    }

    private class ImageQueue {

        private Stack<ImageRef> imageRefs;

        public ImageQueue() {
            imageRefs = new Stack<ImageRef>();
        }

        // Removes all instances of this imageView
        public synchronized void Clean(ImageView view) {

            // The index advances only when nothing is removed, because a removal shifts later
            // entries down into slot i.
            for (int i = 0; i < imageRefs.size(); )
            {
                try
                {
                    ImageRef p = imageRefs.get(i);
                    if (p.imageView == view)
                        imageRefs.remove(i);
                    else
                        i++;

                }
                catch(ArrayIndexOutOfBoundsException ex)
                {
                    // Logs and stops scanning, leaving any remaining entries in place.
                    LogService.log("ArrayIndexOutOfBoundsException", ex.getMessage());
                    break;
                }
            }

        }

    }// class ImageQueue

    private class ImageRef {

        public String url;

        public ImageView imageView;

        /**
         * Width and height are passed unchanged to BitmapUtil as the requested size.
         */
        public int width;

        public int height;

        public ImageRef(String u, ImageView i, int w, int h) {
            url = u;
            imageView = i;
            width = w;
            height = h;
        }

    }// class ImageRef

    public class ImageQueueManager implements Runnable
    {

        @Override
        public void run() {
            try {
                while (true) {
                    // Thread waits until there are images in the
                    // queue to be retrieved
                    // Checked under the monitor, so a push between the check and the wait is not
                    // missed. Woken by notifyAll in queueImage.
                    synchronized (imageQueue.imageRefs) {
                        if (imageQueue.imageRefs.size() == 0) {
                            imageQueue.imageRefs.wait();
                        }
                    }

                    // When we have images to be loaded
                    if (imageQueue.imageRefs.size() != 0) {
                        ImageRef imageToLoad;
                        synchronized (imageQueue.imageRefs) {
                            // firstElement is the bottom of the stack, the oldest push, so
                            // requests load first-in, first-out.
                            imageToLoad = imageQueue.imageRefs.firstElement();
                            imageQueue.imageRefs.remove(imageToLoad);
                        }

                        Bitmap bmp = BitmapUtil.getBitmapImage(imageToLoad.url, cacheDir, imageToLoad.width, imageToLoad.height);

                        if (bmp != null) {
                            // Only successful loads are cached, so a URL that failed is requested
                            // again on its next display.
                            imageMap.put(imageToLoad.url, bmp);
                        }
                        // The tag must be a String; a view whose tag has moved to another URL is
                        // skipped, though the bitmap stays cached.
                        Object tag = imageToLoad.imageView.getTag();
                        // Make sure we have the right view - thread safety defender
                        if (tag != null && ((String) tag).equals(imageToLoad.url)) {
                            BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bmp, imageToLoad.imageView);
                            Activity displayImageActivity = (Activity) imageToLoad.imageView.getContext();
                            displayImageActivity.runOnUiThread(bmpDisplayer);
                        }
                    }

                    // Exits when interrupted between loads. An interrupt during wait() instead
                    // throws and is logged below. Either way the thread ends, and since its state
                    // is no longer NEW, queueImage will not start it again.
                    if (Thread.interrupted())
                        break;
                }
            } catch (InterruptedException e) {
                LogService.log("ImageQueueManager", "error ex: " + e);
            }
        }

    }// class ImageQueueManager


}// class BitmapManagerMoreApps
