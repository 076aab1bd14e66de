// Stand-in for the Audience Network SDK (an aar that plain Maven can't compile against); not shipped in the jar.
package com.facebook.ads;

public class AdError {
    private final String errorMessage;

    public AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
