/*
 * Bound service that hands every client the same static Binder and does no other work, so a
 * binding only holds a connection open.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.customtabs;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class KeepAliveService extends Service {
    @Override
  public IBinder onBind(Intent intent) {
        return binder;
    }

    private static final Binder binder = new Binder();
}
