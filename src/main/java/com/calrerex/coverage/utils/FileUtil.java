/*
 * Creates a file's missing parent directories, then the empty file if it is absent.
 */
package com.calrerex.coverage.utils;

import java.io.File;
import java.io.IOException;

public class FileUtil {

    public static void checkFile(File file) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        file.createNewFile();
    }
}
