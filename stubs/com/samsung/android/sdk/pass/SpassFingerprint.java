// Stand-in for Samsung Pass's SpassFingerprint (Samsung Pass SDK, not served by any registry): the
// fingerprint identify request. This host has no Samsung fingerprint sensor, so no finger is registered
// and an identify request is refused the way the real one refuses it without registered fingers.
package com.samsung.android.sdk.pass;

import android.content.Context;

public class SpassFingerprint {

    public interface IdentifyListener {
        void onFinished(int eventStatus);

        void onReady();

        void onStarted();

        void onCompleted();
    }

    private IdentifyListener listener;

    public SpassFingerprint(Context context) {
    }

    public boolean hasRegisteredFinger() {
        return false;
    }

    public void startIdentify(IdentifyListener listener) {
        if (!hasRegisteredFinger()) {
            throw new IllegalStateException("Identify request is denied because no fingerprint is registered.");
        }
        this.listener = listener;
    }

    public void cancelIdentify() {
        if (listener == null) {
            throw new IllegalStateException("No identify request is in progress.");
        }
        listener = null;
    }
}
