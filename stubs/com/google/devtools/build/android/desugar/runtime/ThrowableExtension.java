// Stand-in for the Android desugar runtime's ThrowableExtension (com.google.devtools.build.android.desugar.runtime),
// which d8/desugar adds to an app; Java 17 has the real Throwable methods, so this hands on to them.
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {

    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
