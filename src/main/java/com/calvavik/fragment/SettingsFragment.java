/*
 * Shows a settings list of labelled icons and maps each row position to an action. The actions
 * open social pages or the store page in a browser, compose a support email, open the more-apps or
 * help screens, or share a store link. onCreateView inflates the list and sets its
 * SettingsAdapter. onActivityCreated runs after it and attaches the click handler. Most launches
 * are wrapped so that a failure shows a toast instead.
 */
package com.calvavik.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.calvavik.HelpActivity;
import com.calvavik.MoreAppsActivity;
import com.calvavik.R;
import com.calvavik.adapter.SettingsAdapter;
import com.calvavik.utils.Constants;

public class SettingsFragment extends Fragment {

    /**
     * Set in onCreateView and read in onActivityCreated, so attaching the click handler depends on
     * the view having been created first.
     */
    private ListView settings;

    public SettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.settings_fragment, container,
                false);

        settings = (ListView) view.findViewById(R.id.settings);

        // Labels come from the settings string array and icons from settings_icons; the switch
        // below acts on row position, so reordering the string array changes which action a row
        // runs.
        SettingsAdapter settingsAdapter = new SettingsAdapter(getActivity()
                .getBaseContext(), getResources().getStringArray(
                R.array.settings), getResources().obtainTypedArray(
                R.array.settings_icons), false);
        settingsAdapter.showItemsDivider(true);
        settings.setAdapter(settingsAdapter);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        settings.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Position is the row index; positions 0 to 7 each have an action, and any other
                // position does nothing.
                switch (position) {

                    case 0:

                        // Facebook

                        try {
                            // A view intent on an https link is handled by a browser; with no
                            // handler startActivity throws, and the catch turns that into a
                            // no_browser toast.
                            Intent browse = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://www.facebook.com/ExampleStudio"));
                            startActivity(browse);
                        } catch (Exception e) {
                            Toast.makeText(getActivity().getBaseContext(),
                                    R.string.no_browser, Toast.LENGTH_LONG)
                                    .show();
                        }

                        break;

                    case 1:

                        // Twitter

                        try {
                            Intent browse = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://twitter.com/ExampleStudio"));
                            startActivity(browse);
                        } catch (Exception e) {
                            Toast.makeText(getActivity().getBaseContext(),
                                    R.string.no_browser, Toast.LENGTH_LONG)
                                    .show();
                        }

                        break;

                    case 2:

                        // Instagram
                        try {
                            Intent browse = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://instagram.com/examplestudio"));
                            startActivity(browse);
                        } catch (Exception e) {
                            Toast.makeText(getActivity().getBaseContext(),
                                    R.string.no_browser, Toast.LENGTH_LONG)
                                    .show();
                        }

                        break;
                    case 3:

                        // Store page of this app

                        try {
                            // The link is the store prefix picked from Constants.store_url by
                            // Constants.STORE, with this app's package name appended, so the store
                            // opens this app's own page.
                            String url = Constants.store_url[Constants.STORE]
                                    + getActivity().getPackageName();
                            Intent browse = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(url));
                            startActivity(browse);
                        } catch (Exception e) {
                            Toast.makeText(getActivity().getBaseContext(),
                                    R.string.no_browser, Toast.LENGTH_LONG)
                                    .show();
                        }

                        break;
                    case 4:
                        // Package info supplies the versionName shown in the email body; if the
                        // lookup throws, the trace is printed and pInfo stays null.
                        PackageInfo pInfo = null;
                        try {
                            pInfo = getActivity().getPackageManager()
                                    .getPackageInfo(
                                            getActivity().getPackageName(), 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        // Send intent addressed to the contact_us_email string, with a fixed
                        // subject and a body describing the app and the device.
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);

                        emailIntent.setType("plain/text");

                        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                                "Calvavik Support");

                        emailIntent.putExtra(Intent.EXTRA_EMAIL,
                                new String[]{getContext().getString(R.string.contact_us_email)});

                        // The body has one line each for the app name, the app version, the device
                        // model followed by the manufacturer, and the Android release.
                        emailIntent.putExtra(
                                Intent.EXTRA_TEXT,
                                "App Name: "
                                        + getResources().getString(
                                        R.string.app_name) + "\nApp Version: "
                                        + pInfo.versionName + "\nDevice Model: "
                                        + android.os.Build.MODEL + " "
                                        + android.os.Build.MANUFACTURER
                                        + "\nOS Version: " + "Android "
                                        + android.os.Build.VERSION.RELEASE);

                        try {
                            // The chooser lets the user pick any app that accepts the intent; a
                            // failure shows the same no_browser toast as the link rows.
                            startActivity(Intent.createChooser(emailIntent,
                                    "Select application."));
                        } catch (Exception e) {
                            Toast.makeText(getActivity().getBaseContext(),
                                    R.string.no_browser, Toast.LENGTH_LONG)
                                    .show();
                        }

                        break;

                    // Opens MoreAppsActivity directly; this launch is not inside a try.
                    case 5:

                        // Apps by us

                        startActivity(new Intent(getActivity()
                                .getBaseContext(), MoreAppsActivity.class));
                        break;

                    case 6:

                        // Share with your friends

                        Intent share_intent = new Intent(Intent.ACTION_SEND);
                        // HTML type, with text built by Html.fromHtml so the app name becomes a
                        // link to the store URL in apps that render it.
                        share_intent.setType("text/html");

                        // Same store URL as row 3: the prefix from Constants.store_url plus the
                        // package name.
                        String store_url = Constants.store_url[Constants.STORE]
                                + getActivity().getPackageName();

                        share_intent.putExtra(Intent.EXTRA_SUBJECT,
                                "Check out Calvavik app");

                        share_intent
                                .putExtra(
                                        Intent.EXTRA_TEXT,
                                        Html.fromHtml("Check out "
                                                + " <a href=\"" + store_url
                                                + "\"> Calvavik </a>"
                                                + "app, it's great for making video and photo collages!"));

                        // Unlike the other rows, a failed share shows the no_email_app message.
                        try {
                            startActivity(Intent.createChooser(share_intent,
                                    "Select application."));
                        } catch (Exception e) {
                            Toast.makeText(getActivity().getBaseContext(),
                                    R.string.no_email_app, Toast.LENGTH_LONG)
                                    .show();
                        }
                        break;
                    case 7:
                        // Opens HelpActivity inside the app, without a try.
                        startActivity(new Intent(getActivity()
                                .getBaseContext(), HelpActivity.class));
                        break;
                }

            }
        });
        super.onActivityCreated(savedInstanceState);
    }

}
