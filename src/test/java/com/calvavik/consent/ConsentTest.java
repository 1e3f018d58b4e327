/*
 * Drives the app's consent flow screen by screen with Robolectric, checking the stored consent
 * flags and the drawer rows as it goes. Each test clicks a button, uses next to take the intent
 * that screen started and check its target, then builds the following activity from that intent,
 * so extras such as "consent" are carried along. The EEA answer comes from ConsentInformation,
 * which reads Locale.getDefault().getCountry(), so the default locale is JVM-wide state that each
 * test may set. The flags go through ConsentUtils, and the tests read them back between steps.
 */
package com.calvavik.consent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvavik.HelpActivity;
import com.calvavik.MainActivity;
import com.calvavik.R;
import com.calvavik.SplashActivity;
import com.calvavik.TestSupport;
import com.calvavik.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 3: the consent check as the app runs it, with the device's country (Locale.getDefault) in
 * the EEA (Germany) or outside it (United States), and the drawer's Consent entry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ConsentTest {

    /**
     * Locale.setDefault changes the whole JVM, so the locale from before each test is kept here;
     * otherwise a later test would run in Germany or the United States.
     */
    private Locale savedLocale;

    @Before
    public void saveLocale() {
        savedLocale = Locale.getDefault();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(savedLocale);
    }

    @Test
    public void inTheEeaTheUserIsAskedAndTheDrawerGetsTheConsentEntry() throws Exception {
        // The country of GERMANY is "DE", which is in the EEA set, so
        // isRequestLocationInEeaOrUnknown returns true.
        Locale.setDefault(Locale.GERMANY);
        Context context = TestSupport.context();

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.findViewById(R.id.buttonGetStarted).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // screen can be taken only once.
        Intent toConsent = next(help, GDPRActivity.class);
        assertTrue(help.isFinishing());
        // The menu flag is already set when leaving the help screen, before the user has answered.
        assertTrue(ConsentUtils.getIfShowConsentInMenu(context));

        GDPRActivity consent = Robolectric.buildActivity(GDPRActivity.class, toConsent).setup().get();
        assertFalse(consent.isFinishing());
        consent.findViewById(R.id.btn_gdpr_agree).performClick();
        Intent toResult = next(consent, GDPRResultActivity.class);
        assertTrue(consent.isFinishing());
        assertTrue(ConsentUtils.getIfAppodealConsentWasAccepted(context));
        assertTrue(ConsentUtils.getIfConsentWasShown(context));

        GDPRResultActivity result = Robolectric.buildActivity(GDPRResultActivity.class, toResult).setup().get();
        assertEquals(context.getString(R.string.gdpr_agree_text), text(result, R.id.tv_text));
        result.findViewById(R.id.ll_button_close).performClick();
        Intent toMain = next(result, MainActivity.class);
        assertTrue(toMain.getBooleanExtra("consent", false));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        // Position 5 is the Consent row; theDrawersConsentEntryAsksAgain clicks this same
        // position.
        assertEquals("Consent", drawerRows(main).get(5));

        // Once answered, the consent screen (the next check in the EEA) goes straight on to the
        // main screen with the stored answer.
        GDPRActivity again = Robolectric.buildActivity(GDPRActivity.class, toConsent).setup().get();
        assertTrue(again.isFinishing());
        assertTrue(next(again, MainActivity.class).getBooleanExtra("consent", false));
    }

    @Test
    public void outsideTheEeaConsentIsStoredAndTheMainScreenOpens() throws Exception {
        // "US" is neither empty nor in the EEA set, so the check reports outside the EEA.
        Locale.setDefault(Locale.US);
        Context context = TestSupport.context();
        Utils.setFirstUse(context, false);

        // Not the first use: the splash screen runs the check itself once its files are copied.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash screen starts MainActivity only after its copy, so the test idles until an
        // intent is queued instead of reading it at once; 60000 bounds the wait.
        TestSupport.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 60000);
        Intent toMain = next(splash, MainActivity.class);
        assertTrue(splash.isFinishing());
        assertTrue(toMain.getBooleanExtra("consent", false));
        assertTrue(ConsentUtils.getIfAppodealConsentWasAccepted(context));
        // Outside the EEA the menu flag stays false, which keeps the Consent row out of the drawer
        // checked below.
        assertFalse(ConsentUtils.getIfShowConsentInMenu(context));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        assertFalse(drawerRows(main).contains("Consent"));
    }

    @Test
    public void theDrawersConsentEntryAsksAgain() throws Exception {
        Context context = TestSupport.context();
        // As left by an earlier agreement in the EEA.
        ConsentUtils.setToShowConsentInMenu(context, true);
        ConsentUtils.setIfAppodealConsentWasAccepted(context, true);
        ConsentUtils.setIfConsentWasShown(context, true);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.settingsList);
        // performItemClick needs a row view, so the adapter builds the one for position 5, which
        // is also passed as the position and the id.
        list.performItemClick(list.getAdapter().getView(5, null, list), 5, 5);
        Intent toConsent = next(main, GDPRActivity.class);
        // The drawer entry clears the shown flag, which is why GDPRActivity stays open below
        // rather than forwarding straight to MainActivity.
        assertFalse(ConsentUtils.getIfConsentWasShown(context));
        assertTrue(ConsentUtils.getIfShowConsentInMenu(context));

        GDPRActivity consent = Robolectric.buildActivity(GDPRActivity.class, toConsent).setup().get();
        assertFalse(consent.isFinishing());
        consent.findViewById(R.id.btn_gdpr_disagree).performClick();
        Intent toResult = next(consent, GDPRResultActivity.class);
        assertFalse(ConsentUtils.getIfAppodealConsentWasAccepted(context));
        assertTrue(ConsentUtils.getIfConsentWasShown(context));

        GDPRResultActivity result = Robolectric.buildActivity(GDPRResultActivity.class, toResult).setup().get();
        assertEquals(context.getString(R.string.gdpr_disagree_text), text(result, R.id.tv_text));
        // Back leads on to the main screen like Close, with the answer.
        result.onBackPressed();
        // The default of true makes the assertion fail if the extra is missing, so it passes only
        // when "consent" was explicitly sent as false.
        assertFalse(next(result, MainActivity.class).getBooleanExtra("consent", true));
    }

    private static Intent next(Activity activity, Class<? extends Activity> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The message names the screen that started nothing, so a failure shows which step of the
        // flow broke.
        assertNotNull(activity.getClass().getSimpleName() + " started no screen", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the view with this id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The drawer's row labels, in order (menu entries, then the more-apps rows). */
    private static List<String> drawerRows(Activity main) {
        ListView list = main.findViewById(R.id.settingsList);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView label = adapter.getView(i, null, list).findViewById(R.id.textSetting);
            // A row without a textSetting label adds "", so list indices stay equal to adapter
            // positions.
            rows.add(label == null ? "" : label.getText().toString());
        }
        return rows;
    }
}
