// Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics), the crash-reporting kit handed to
// Fabric.with. With no reporting service here, uncaught exceptions stay with the handler already
// installed (which logs them) and nothing is reported.
package com.crashlytics.android;

/**
 * Empty here, unlike Crashlytics, which has static calls such as log and logException.
 */
public class Crashlytics {
}
