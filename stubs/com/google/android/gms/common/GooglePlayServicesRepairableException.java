// Stand-in for Google Play services' GooglePlayServicesRepairableException: Play services is out of
// date or disabled, which the user can repair; it carries the status code for the error dialog.
package com.google.android.gms.common;

/**
 * Unlike Play services, there is no getIntent() repair intent here.
 */
public class GooglePlayServicesRepairableException extends Exception {

    private final int connectionStatusCode;

    public GooglePlayServicesRepairableException(int connectionStatusCode, String message) {
        super(message);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
