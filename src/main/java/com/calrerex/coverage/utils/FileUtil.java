package com.calrerex.coverage.utils;

import java.io.File;
import java.io.IOException;

public class FileUtil {

    /**
     * Makes the missing parent folders and the file itself.
     */
    public static void checkFile(File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        file.createNewFile();
    }
}
