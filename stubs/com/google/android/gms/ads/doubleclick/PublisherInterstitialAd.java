package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;

/**
 * Stand-in for Google Ad Manager's PublisherInterstitialAd (play-services-ads 19). There is no ad
 * server on this host: every load ends in onAdFailedToLoad with ERROR_CODE_NO_FILL, so nothing is
 * ever shown.
 */
public final class PublisherInterstitialAd {
    public static final int ERROR_CODE_NO_FILL = 3;

    private String adUnitId;
    private AdListener adListener;
    private boolean loaded = false;

    public PublisherInterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Ignores the request. Unlike the SDK, which fetches an ad, this always posts a no-fill
     * failure to the main thread, so isLoaded stays false.
     */
    public void loadAd(PublisherAdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) {
                adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        // only a loaded ad can be shown, and none is ever loaded here
    }
}
