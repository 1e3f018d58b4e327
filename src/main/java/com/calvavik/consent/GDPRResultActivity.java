/*
 * Shows the outcome of the user's consent choice and then returns to the main screen with that
 * same outcome. The static getIntent packs the choice into an extra. onCreate reads it back, binds
 * three views and fills them with the agree or disagree text. Both the close area and the back key
 * call closeScreen, which passes the stored boolean to NavigationUtils.startMainScreen.
 */
package com.calvavik.consent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.calvavik.R;
import com.calvavik.utils.NavigationUtils;

public class GDPRResultActivity extends AppCompatActivity {

    private static final String RESULT_GDPR = "result_gdpr";

    private LinearLayout llButtonClose;
    private TextView tvText, tvClose;

    private boolean resultGDPR;

    /**
     * Static factory. Its signature differs from Activity.getIntent(), so the call in onCreate
     * still reads the launching intent.
     */
    public static Intent getIntent(Context context,boolean resultGDPR){
        Intent intent = new Intent(context,GDPRResultActivity.class);
        intent.putExtra(RESULT_GDPR, resultGDPR);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdprresult);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // A missing extra gives false, which shows the disagree text and later passes false to the
        // main screen.
        resultGDPR = getIntent().getBooleanExtra(RESULT_GDPR, false);

        initViews();
        prepareResult();
    }

    private void initViews(){
        tvText = findViewById(R.id.tv_text);
        llButtonClose = findViewById(R.id.ll_button_close);
        tvClose = findViewById(R.id.tv_close);
    }

    private void prepareResult(){
        // Makes any links inside the consent text clickable.
        tvText.setMovementMethod(LinkMovementMethod.getInstance());

        if(resultGDPR){
            tvText.setText(getString(R.string.gdpr_agree_text));
        }else {
            tvText.setText(getString(R.string.gdpr_disagree_text));
        }


        // Uppercased first, then underlined over its full length, from index 0 to length().
        SpannableString content = new SpannableString(getString(R.string.gdpr_close).toUpperCase());
        content.setSpan(new UnderlineSpan(), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvClose.setText(content);

        llButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeScreen();
            }
        });
    }

    /**
     * Does not finish this activity. On the close button path, the screen stays below the main
     * screen.
     */
    private void closeScreen() {
        NavigationUtils.startMainScreen(this, resultGDPR);
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes this activity first, and closeScreen then still opens
        // the main screen.
        super.onBackPressed();
        closeScreen();
    }
}
