// Stand-in for the Google Mobile Ads consent SDK's ConsentInformation (com.google.ads.consent), which
// no package registry serves. Google's service works out from the request's origin whether the user
// is in the European Economic Area; this stand-in decides it from the device's country
// (Locale.getDefault().getCountry()): no country counts as unknown, and the EEA is the 27 EU
// countries plus Iceland, Liechtenstein and Norway, with the United Kingdom counted as well.
// It answers through the listener at once, on the calling thread.
package com.google.ads.consent;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ConsentInformation {

    private static final Set<String> EEA_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO",
            "GB"));

    private static final ConsentInformation INSTANCE = new ConsentInformation();

    public static ConsentInformation getInstance(Context context) {
        return INSTANCE;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN);
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        String country = Locale.getDefault().getCountry();
        return country.isEmpty() || EEA_COUNTRIES.contains(country.toUpperCase(Locale.ROOT));
    }
}
