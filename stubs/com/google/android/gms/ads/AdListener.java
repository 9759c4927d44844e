/*
 * Has only two callbacks, while the SDK's AdListener also has onAdOpened and onAdClosed.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's AdListener (play-services-ads 19): the callbacks an ad
 * reports to the app. No ad server can be reached here.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
