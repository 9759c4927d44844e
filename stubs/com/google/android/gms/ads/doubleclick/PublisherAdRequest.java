package com.google.android.gms.ads.doubleclick;

/**
 * Stand-in for Google Ad Manager's PublisherAdRequest (play-services-ads 19): an ad request
 * without targeting.
 */
public final class PublisherAdRequest {

    private PublisherAdRequest() {
    }

    /**
     * Takes no targeting, unlike the SDK's builder.
     */
    public static final class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
