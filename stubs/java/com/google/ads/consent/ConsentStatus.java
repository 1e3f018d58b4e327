// Stand-in for the Google Mobile Ads consent SDK's ConsentStatus (com.google.ads.consent), which no
// package registry serves. The stand-in never records a consent choice, so it only ever reports
// UNKNOWN.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN
}
