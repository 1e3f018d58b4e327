/*
 * Copies two bundled assets, an ffmpeg binary matched to the device's CPU ABI and a font, into the
 * project base path on a background thread. It then reports a result code to its SplashTaskManager
 * on the main thread. 0 means both copies finished and 1 an IOException while copying. 2 means an
 * asset was not found, in which case application data is cleared first.
 */
package com.calvavik;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.calvavik.utils.ClearApplicationDataManager;
import com.calvavik.utils.Constant;
import com.calvavik.utils.FileMover;
import com.calvavik.utils.LogService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class SplashAsyncTask extends AsyncTask<Void, Void, Integer> {

    private static final String TAG = SplashAsyncTask.class.getSimpleName();

    private SplashTaskManager splashTaskManager;
    /**
     * The context is used for assets, the base path and clearing application data.
     */
    private Context context;

    interface SplashTaskManager {
        void onTaskFinished(Integer taskResult);
    }

    SplashAsyncTask(Context context, SplashTaskManager splashTaskManager) {
        this.context = context;
        this.splashTaskManager = splashTaskManager;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        LogService.log(TAG, "onPreExecute");
    }

    @Override
    protected Integer doInBackground(Void... arg0) {
        LogService.log(TAG, "doInBackground");
        LogService.log(TAG,"doInBackground() called with: " + "arg0 = [" + Arrays.toString(arg0) + "]");

        // From API 21 SUPPORTED_ABIS lists the ABIs in order of preference; older versions expose
        // only CPU_ABI.
        String[] cpu;
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP){
            cpu = Build.SUPPORTED_ABIS;
        }else{
            cpu = new String[]{Build.CPU_ABI};
        }
                    LogService.log(TAG, "currentCpu started");
                    String selectedCpu = "";
                    // The first ABI in the list that is x86, armeabi-v7a or armeabi-v7a-neon wins.
                    // Example: arm64-v8a, armeabi-v7a, armeabi selects armeabi-v7a, while a list
                    // with only x86_64 matches nothing.
                    for(String s:cpu){
                        if("x86".contentEquals(s)){
                            selectedCpu = "x86";
                            LogService.log(TAG, "doInBackground: selected cpu is:" +selectedCpu);
                            break;
                        }
                        if("armeabi-v7a".contentEquals(s)){
                            selectedCpu = "armeabi-v7a";
                            LogService.log(TAG, "doInBackground: selected cpu is:" +selectedCpu);
                            break;
                        }
                        if("armeabi-v7a-neon".contentEquals(s)){
                            selectedCpu = "armeabi-v7a-neon";
                            LogService.log(TAG, "doInBackground: selected cpu is:" +selectedCpu);
                            break;
                        }

                    }

                    // fall back to armeabi-v7a when no supported ABI matched
                    if("".contentEquals(selectedCpu)){
                        selectedCpu = "armeabi-v7a";
                        LogService.log(TAG, "doInBackground: selected cpu is:" +selectedCpu);
                    }

                    // The ffmpeg binary sits in the folder for the chosen ABI; the font sits at
                    // the asset root.
                    String[] files = new String[]{selectedCpu +"/ffmpeg", "Cicle Fina.ttf"};

                    for (String file : files) {
                        try {
                            LogService.log("cpu",file);
                            InputStream in = context.getAssets().open(file);

                            // The target name drops everything up to the first slash, so
                            // x86/ffmpeg becomes ffmpeg under the base path. The font has no
                            // slash, so indexOf gives -1 and substring(0) keeps the whole name.
                            LogService.log("file", Constant.getProjectBasePath(context) + file.substring(file.indexOf("/") + 1));
                            FileMover copier = new FileMover(in, Constant.getProjectBasePath(context) + file.substring(file.indexOf("/") + 1));
                            copier.moveIt();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            ClearApplicationDataManager.clearApplicationData(context);
                            return 2;
                        } catch (IOException e) {
                            e.printStackTrace();
                            return 1;
                        }
                    }
                    LogService.log(TAG, "currentCpu finished");
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        LogService.log(TAG,"onPostExecute() called with: " + "result = [" + result + "]");
        // Without a listener the result is only logged.
        if (splashTaskManager != null) {
            splashTaskManager.onTaskFinished(result);
        }

    }
}
