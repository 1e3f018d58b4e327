// Stand-in for the Google Mobile Ads consent SDK's ConsentInfoUpdateListener
// (com.google.ads.consent), which no package registry serves: the callback that receives the answer
// of ConsentInformation.requestConsentInfoUpdate.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {

    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
