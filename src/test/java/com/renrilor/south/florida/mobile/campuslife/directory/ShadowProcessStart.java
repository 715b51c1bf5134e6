package com.renrilor.south.florida.mobile.campuslife.directory;

import android.app.Application;
import android.app.Instrumentation;
import android.arch.lifecycle.ProcessLifecycleTestInit;

import java.security.Security;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * The host's part, as a device starts the app's process: the platform's key store provider is
 * installed (InMemoryKeyStore) and the lifecycle library's manifest provider
 * (ProcessLifecycleOwnerInitializer, which a device build merges into the manifest and this build
 * does not) sets up ProcessLifecycleOwner before Application.onCreate, so the observers Main adds
 * there (LoginLauncherObserver) are on the new process's owner. Registered for every run in
 * robolectric.properties.
 */
@Implements(Instrumentation.class)
public class ShadowProcessStart extends ShadowInstrumentation {

    @Implementation
    protected void callApplicationOnCreate(Application app) {
        // instanceof is false for a missing provider too. A provider from another sandbox's class
        // loader fails the check and is replaced, because Security is shared by the JVM.
        if (!(Security.getProvider("AndroidKeyStore") instanceof InMemoryKeyStore)) { // none, or another sandbox's
            Security.removeProvider("AndroidKeyStore");
            Security.addProvider(new InMemoryKeyStore());
        }
        // This must run before onCreate, so the observers added there land on the new owner.
        ProcessLifecycleTestInit.init(app);
        // onCreate is called directly, in place of the default behaviour of ShadowInstrumentation.
        app.onCreate();
    }
}
