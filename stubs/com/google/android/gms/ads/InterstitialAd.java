// Stand-in for AdMob's InterstitialAd. There is no ad service here: it loads as the banner
// stand-in, AdView, does, so a second after loadAd its listener hears that no ad is available, and
// show() has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private final AdView ad;

    public InterstitialAd(Context context) {
        ad = new AdView(context);
    }

    public void setAdUnitId(String adUnitId) {
        ad.setAdUnitId(adUnitId);
    }

    public void setAdListener(AdListener listener) {
        ad.setAdListener(listener);
    }

    /**
     * No unit ID check here, unlike AdMob.
     */
    public void loadAd(AdRequest request) {
        ad.loadAd(request);
    }

    public void show() {
    }
}
