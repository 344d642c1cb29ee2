// Stand-in for the ad service's listener (not rebuilt): only the calls this app makes.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
