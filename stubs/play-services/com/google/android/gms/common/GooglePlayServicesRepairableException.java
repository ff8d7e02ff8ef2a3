/* Stand-in for Google Play services' exception of the same name (see AdvertisingIdClient). */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    /**
     * Takes no Intent and has no getConnectionStatusCode(), unlike the Play services class, so the
     * code survives only inside the message.
     */
    public GooglePlayServicesRepairableException(int errorCode, String message) {
        super(message + " (" + errorCode + ")");
    }
}
