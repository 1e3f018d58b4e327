// Stand-in for io.fabric.sdk.android.Kit, the base type of the SDKs (kits) that Fabric starts.
// The Fabric SDK is not served by any registry; only what the app calls is here.
package io.fabric.sdk.android;

public abstract class Kit {
}
