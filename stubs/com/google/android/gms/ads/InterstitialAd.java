// Stand-in for the ad service's full-screen ad (not rebuilt): there is no ad network, so every
// load fails and show() has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // Fails at once inside loadAd; the library reports a load later, through the listener.
        if (listener != null) {
            listener.onAdFailedToLoad(3); // no fill
        }
    }

    public void show() {
    }
}
