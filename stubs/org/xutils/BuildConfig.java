// Replacement for xUtils3's BuildConfig: only the DEBUG flag the app reads.
package org.xutils;

public final class BuildConfig {
    public static final boolean DEBUG = false;

    private BuildConfig() {
    }
}
