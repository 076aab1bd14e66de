// Stand-in for the Google Mobile Ads SDK (an aar that plain Maven can't compile against); not shipped in the jar.
package com.google.android.gms.ads.doubleclick;

/**
 * One ad request; the stand-in's requests carry nothing.
 */
public class PublisherAdRequest {

    private PublisherAdRequest() {
    }

    public static class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
