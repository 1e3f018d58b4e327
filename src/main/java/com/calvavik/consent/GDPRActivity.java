package com.calvavik.consent;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.calvavik.R;
import com.calvavik.utils.NavigationUtils;

/**
 * Asks for consent to personalised ads. Once the question was answered (the shown flag is set), it
 * goes straight on to the main screen with the stored answer; otherwise the answer is stored and
 * GDPRResultActivity shows its outcome.
 */
public class GDPRActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ConsentUtils.getIfConsentWasShown(this)) {
            NavigationUtils.startMainScreen(this, ConsentUtils.getIfAppodealConsentWasAccepted(this));
            return;
        }

        setContentView(R.layout.activity_gdpr);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        Button btnAgree = findViewById(R.id.btn_gdpr_agree);
        Button btnDisagree = findViewById(R.id.btn_gdpr_disagree);

        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAnswer(true);
            }
        });
        btnDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAnswer(false);
            }
        });
    }

    private void saveAnswer(boolean accepted) {
        ConsentUtils.setIfAppodealConsentWasAccepted(this, accepted);
        ConsentUtils.setIfConsentWasShown(this, true);

        startActivity(GDPRResultActivity.getIntent(this, accepted));
        finish();
    }
}
