package com.gartalin.PackageManager;

import com.gartalin.PackageManager.Common.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.rules.ExternalResource;

/**
 * A test folder under /sdcard/, made before each test and removed after it with the other paths
 * given, and /sdcard itself if it was missing.
 */
public class SdcardFolder extends ExternalResource {
    private static final File SDCARD = new File("/sdcard");
    private final String[] paths;
    private boolean madeSdcard;

    /**
     * paths[0] is the folder made before each test. All paths, the first included, are deleted
     * after it.
     */
    SdcardFolder(String... paths) {
        this.paths = paths;
    }

    @Override
    protected void before() {
        // mkdir returns false when /sdcard already exists, so /sdcard is removed only if this rule
        // made it.
        madeSdcard = SDCARD.mkdir();
        new File(paths[0]).mkdir();
    }

    @Override
    protected void after() {
        try {
            for (String path : paths)
                Common.Delete(path);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (madeSdcard)
            SDCARD.delete();
    }

    void write(String path, String text) throws IOException {
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
