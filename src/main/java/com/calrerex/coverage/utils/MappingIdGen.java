/*
 * Derives each method's id from the MD5 of its toString, keeps id-to-method pairs in memory, and
 * writes them to a text file when saveMapping runs. clean empties the pairs, so a save after it
 * writes only methods recorded since.
 */
package com.calrerex.coverage.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class MappingIdGen {

    private final AtomicInteger lastIndex = new AtomicInteger(0);
    private final Map<String, CoverageMethod> id2MethodMapping = new HashMap<>();
    private final String mappingFilePath;

    public MappingIdGen(String mappingFilePath) {
        this.mappingFilePath = mappingFilePath;
    }

    public String genMethodMD5(CoverageMethod coverageMethod) {
        String md5 = MD5Util.INSTANCE.toMD5(coverageMethod.toString());
        // The same method always yields the same id, so a repeat put just replaces an equal entry.
        id2MethodMapping.put(md5, coverageMethod);
        return md5;
    }

    public void saveMapping() throws IOException {
        File mappingFile = new File(mappingFilePath);
        FileUtil.checkFile(mappingFile);
        // Passing false truncates any earlier file rather than appending to it.
        try (FileWriter fileWriter = new FileWriter(mappingFile, false)) {
            // HashMap iteration order is unspecified, so lines appear in no fixed order.
            for (Map.Entry<String, CoverageMethod> stringMethodEntry : id2MethodMapping.entrySet()) {
                CoverageMethod method = stringMethodEntry.getValue();
                // Writes desc before methodName, unlike toString, which puts methodName first.
                fileWriter.write(stringMethodEntry.getKey() + " " +
                        method.className + " " +
                        method.desc + " " +
                        method.methodName + "\n");
            }
            fileWriter.flush();
        }
    }

    public void clean() {
        id2MethodMapping.clear();
    }
}
