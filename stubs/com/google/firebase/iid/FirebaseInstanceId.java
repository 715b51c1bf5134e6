// Stand-in for Firebase Cloud Messaging's instance id (com.google.firebase:firebase-iid), which needs
// Google Play services. It answers as an instance id service that cannot reach Firebase would.
package com.google.firebase.iid;

import java.io.IOException;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * The token already issued to this app, or null while none has been issued (offline: never).
     */
    public String getToken() {
        return null;
    }

    /**
     * Asks the service for a token for the sender; offline the request fails like the real one
     * does when the service is not available.
     */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
