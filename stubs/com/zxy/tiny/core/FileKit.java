// Replacement for Tiny's FileKit: only the default output folder the app asks for.
package com.zxy.tiny.core;

import java.io.File;

public final class FileKit {
    private FileKit() {
    }

    /** A folder of Tiny's own under java.io.tmpdir (the app's cache folder on Android). */
    public static File getDefaultFileCompressDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "tiny");
    }
}
