/*
 * Single-method callback through which an AdvertisingIdClient.Info result is handed to a listener.
 */
package com.calvavik;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public interface AdvertisingInfoListener {
    public abstract void onInfoReceived(AdvertisingIdClient.Info info);
}
