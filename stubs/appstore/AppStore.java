package appstore;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app store that the app's update check asks for an app's current store version.
 * No store can be reached here, so it knows no version (no update is offered) unless a test's own
 * call sets one.
 */
public final class AppStore {

    private static final Map<String, String> versions = new HashMap<>();

    private AppStore() {
    }

    /** The version the store offers for the package, or null when it lists none. */
    public static synchronized String currentVersion(String packageName) {
        return versions.get(packageName);
    }

    /** For tests: makes the store list a version of the package. */
    public static synchronized void setCurrentVersion(String packageName, String version) {
        versions.put(packageName, version);
    }
}
