package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' ApiException: a failed call with its status code.
 */
public class ApiException extends Exception {
    /** CommonStatusCodes.API_NOT_CONNECTED: Google Play services are not on this device. */
    public static final int API_NOT_CONNECTED = 17;

    private final int statusCode;

    public ApiException(int statusCode) {
        // The message always says Play services are missing, whatever the code; the real class
        // takes a Status and builds its message from it.
        super(statusCode + ": Google Play services are not available");
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
