/*
 * Creates an anonymous AppLifecycleTracker for the application whose foreground and background
 * hooks log each transition. On entering the background, and only while ChatSession reports a
 * connection, it asks the ChatHelper singleton to connect in background mode; the foreground hook
 * only logs.
 */
package com.renrilor.south.florida.mobile.campuslife.chat;

import android.app.Application;
import android.util.Log;

import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatSession;

public class AppLifecycleHelper {
    private final AppLifecycleTracker lifecycleHelper;
    public AppLifecycleHelper(Application application) {

        this.lifecycleHelper = new AppLifecycleTracker(application) {



            @Override
            protected void applicationEnteredForeground() {
                Log.e("ApplLifeCycleHelper", " applicationEnteredForeground ");


            }

            @Override
            protected void applicationEnteredBackground() {
                Log.e("ApplLifeCycleHelper", " applicationEnteredBackground ");
                if (ChatSession.isConnected()) {
                    ChatHelper.getInstance().connectInBackground();
                }
            }
        };
    }
}
