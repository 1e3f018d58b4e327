package com.calvavik.billing;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.calvavik.utils.SettingsUtils;

/**
 * Base of the main screen. It holds the premium state, read from SettingsUtils.getPremium, and
 * calls updateUI each time the state is read again on resume, after the subclass has set its
 * layout.
 */
public class BillingActivity extends FragmentActivity {

    protected boolean mIsPremium;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsPremium = SettingsUtils.getPremium(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsPremium = SettingsUtils.getPremium(this);
        updateUI();
    }

    /**
     * Subclasses show the premium state here.
     */
    protected void updateUI() {
    }
}
