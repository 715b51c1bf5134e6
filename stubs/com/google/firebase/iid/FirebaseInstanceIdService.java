// Stand-in for Firebase's FirebaseInstanceIdService (com.google.firebase:firebase-iid): the service the
// token refresh is delivered to. Offline no token is issued, so onTokenRefresh is only called by code
// that starts the service itself.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
