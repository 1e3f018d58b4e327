/*
 * Lets the user sign in to Twitter and tweet an image file with editable text. LoginToTwitter
 * checks connectivity, then authorize either reports success at once for a valid session or runs
 * the sugree Twitter OAuth dialog. On completion, showTwitterShareDialog opens on the UI thread.
 * Its Tweet button runs post in a background AsyncTask, which builds a twitter4j client from the
 * access and secret tokens held by mTwitter. mTwitter is the shared session state: authorize fills
 * it, post reads it, and logout sets both tokens to null.
 */
package com.calvavik.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sugree.twitter.DialogError;
import com.sugree.twitter.Twitter;
import com.sugree.twitter.TwitterError;
import com.calvavik.R;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterHelper {

    /**
     * Consumer credentials are used twice: passed to the OAuth dialog in authorize, and set on the
     * twitter4j configuration in post.
     */
    private final String consumer_key = "YOUR_TWITTER_CONSUMER_KEY";
    private final String consumer_secret_key = "YOUR_TWITTER_CONSUMER_SECRET";

    /**
     * Holds the session tokens that both isValidSession and post read; the constructor creates one
     * per helper, so sessions are not shared between helper instances.
     */
    private Twitter mTwitter;
    private Context mContext;

    public TwitterHelper(Context context) {
        this.mContext = context;
        mTwitter = new Twitter(R.drawable.twitter_list_icon);
    }

    public boolean isValidSession() {
        return mTwitter.isSessionValid();
    }

    public void logout() {

        mTwitter.setAccessToken(null);
        mTwitter.setSecretToken(null);
    }

    public void authorize(final Twitter.DialogListener dialogListener) {

        // When a session is already valid, no dialog is shown and the listener gets onComplete
        // with a null Bundle, so callers must not depend on its values.
        if (isValidSession()) {
            if (dialogListener != null) {
                dialogListener.onComplete(null);
            }
        } else {
            // The no-argument Handler binds to the calling thread's Looper, so authorize must run
            // on a thread that has one, normally the UI thread. Every callback below forwards to
            // dialogListener only when it is non-null.
            mTwitter.authorize(mContext, new Handler(), consumer_key,
                    consumer_secret_key, new Twitter.DialogListener() {

                        @Override
                        public void onComplete(Bundle values) {
                            // String concatenation turns a null Bundle into the text "null"
                            // instead of throwing.
                            LogService.log("TWITTER", values + "");

                            if (dialogListener != null) {
                                dialogListener.onComplete(values);
                            }

                        }

                        @Override
                        public void onCancel() {

                            if (dialogListener != null) {
                                dialogListener.onCancel();
                            }

                        }

                        @Override
                        public void onTwitterError(TwitterError e) {
                            if (dialogListener != null) {
                                dialogListener.onTwitterError(e);
                            }

                        }

                        @Override
                        public void onError(DialogError e) {
                            if (dialogListener != null) {
                                dialogListener.onError(e);
                            }

                        }
                    });
        }
    }

    public void LoginToTwitter(final Activity activity, final File f) {

        // Without a network connection, authorization is not attempted and only a toast is shown.
        if(Utils.HaveNetworkConnection(activity)){
            // Only completion has an effect here; the error and cancel callbacks are empty.
            authorize( new Twitter.DialogListener() {

                @Override
                public void onTwitterError(TwitterError e) {
                }

                @Override
                public void onError(DialogError e) {

                }

                @Override
                public void onComplete(Bundle values) {

                    // Building and showing the Dialog must happen on the UI thread, whichever
                    // thread delivers onComplete.
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            showTwitterShareDialog(activity, f);
                        }
                    });

                }

                @Override
                public void onCancel() {

                }
            });
        }else {
            Toast.makeText(activity, "No Internet Connection!",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Performs the upload synchronously over the network, so it must be called off the main
     * thread. It returns true only if updateStatus finishes without a TwitterException.
     */
    public boolean post(final String message, final File file) {
        // A null file fails here with a NullPointerException, before the session is checked.
        LogService.log(TwitterHelper.class.getSimpleName(), "post  fiel path: "+file.getAbsolutePath());
        // With an invalid session this returns false without touching the network.
        if (mTwitter.isSessionValid()) {
            // A fresh client is configured on every call, so it always uses the tokens current at
            // that moment.
            ConfigurationBuilder cb = new ConfigurationBuilder();
            cb.setUseSSL(true);
            cb.setDebugEnabled(false)
                    .setOAuthConsumerKey(consumer_key)
                    .setOAuthConsumerSecret(consumer_secret_key)
                    .setOAuthAccessToken(mTwitter.getAccessToken())
                    .setOAuthAccessTokenSecret(mTwitter.getSecretToken());
            TwitterFactory tf = new TwitterFactory(cb.build());
            twitter4j.Twitter twitter = tf.getInstance();
            try {
                StatusUpdate status = new StatusUpdate(message);
                status.setMedia(file);
                twitter.updateStatus(status);
                return true;
            } catch (TwitterException te) {
                te.printStackTrace();
            }
        }
        return false;
    }

    public void showTwitterShareDialog(final Activity activity, final File f) {

        // Reuses the facebook_dialog layout and restyles its buttons, title and top bar for
        // Twitter below.
        final Dialog shareDialog = new Dialog(activity, R.style.DialogTheme);
        shareDialog.setContentView(R.layout.facebook_dialog);
        android.view.WindowManager.LayoutParams lp = new android.view.WindowManager.LayoutParams();
        Window window = shareDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The dialog is three quarters of the screen width, and its height is 0.8 of that width.
        // For a 1080 px wide screen: 1080/8 = 135, times 6 = 810 wide and 648 tall. The integer
        // division happens before the multiplication.
        lp.width = 6 * (metrics.widthPixels / 8);
        lp.height = (int) (6 * (metrics.widthPixels / 8) * 0.8);
        window.setAttributes(lp);
        shareDialog.getWindow().setGravity(Gravity.CENTER);

        Button buttonCancel = (Button) shareDialog.findViewById(R.id.buttonCancel);
        buttonCancel.setText("Cancel");
        buttonCancel.setTextColor(Color.BLACK);
        buttonCancel.setBackgroundResource(R.drawable.cancel_btn);
        buttonCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                shareDialog.dismiss();
            }
        });
        // Prefilled text that the user can edit before tweeting; whatever the EditText holds is
        // what gets posted.
        String defaultMessage = "Check out my #Calvavik!";

        final EditText shareText = (EditText) shareDialog.findViewById(R.id.shareText);
        shareText.setText(defaultMessage);

        Button buttonPost = (Button) shareDialog.findViewById(R.id.buttonPost);
        buttonPost.setText("Tweet");
        buttonPost.setTextColor(Color.WHITE);
        buttonPost.setBackgroundResource(R.drawable.tweet_btn);
        buttonPost.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // onPreExecute and onPostExecute run on the UI thread, while post runs on a worker
                // thread, keeping the network call off the main thread.
                AsyncTask<Void, Void, Boolean> thread = new AsyncTask<Void, Void, Boolean>() {

                    ProgressDialog progressdialog;

                    @Override
                    protected void onPreExecute() {
                        progressdialog = new ProgressDialog(
                                activity);
                        progressdialog.setIndeterminate(true);
                        progressdialog.setMessage("Posting tweet...");
                        progressdialog.show();
                        super.onPreExecute();
                    }

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // The Boolean from post becomes the result argument passed to
                        // onPostExecute.
                        return post(shareText.getText().toString(),f);
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        // The share dialog stays open after a failed post, so the user can try
                        // again or cancel.
                        progressdialog.dismiss();
                        // Success closes the share dialog as well as the progress dialog.
                        if (result) {
                            shareDialog.dismiss();
                        } else {
                            Toast.makeText(activity, "Tweet failed!", Toast.LENGTH_LONG).show();
                        }
                        super.onPostExecute(result);
                    }
                };
                // Each tap on Tweet starts a new task instance, since an AsyncTask can only be
                // executed once.
                thread.execute();
            }
        });
        // Makes the top bar fully transparent, because the alpha byte is zero.
        shareDialog.findViewById(R.id.topbar).setBackgroundColor(0x00000000);
        ((TextView) shareDialog.findViewById(R.id.textTitle)).setText("Twitter");
        ((TextView) shareDialog.findViewById(R.id.textTitle)).setTextColor(Color.BLACK);
        ImageView image=(ImageView)shareDialog.findViewById(R.id.shareImage);
        // Previews the same file that post will attach, loaded through a file URI.
        image.setImageURI(Uri.fromFile(f));
        shareDialog.show();

    }
}
