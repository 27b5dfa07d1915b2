/*
 * Checks that MappingIdGen keeps one entry per class, name and descriptor, and that clean empties
 * what saveMapping writes.
 */
package com.calrerex.coverage.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MappingIdGenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mapsEachMethodOnceUntilCleaned() throws Exception {
        File file = tmp.newFile();
        MappingIdGen gen = new MappingIdGen(file.getPath());
        CoverageMethod run = new CoverageMethod("com/a/B", "run", "(I)V");
        gen.genMethodMD5(run);
        gen.genMethodMD5(new CoverageMethod("com/a/B", "run", "()V"));
        assertEquals("2ac93a25e235ce7135e8a3f3e8a92544", gen.genMethodMD5(run));
        gen.saveMapping();
        // run(I)V was requested twice but is stored once, beside run()V.
        assertEquals(2, Files.readAllLines(file.toPath()).size());
        gen.clean();
        gen.saveMapping();
        // After clean no entries remain, so saveMapping leaves the file empty.
        assertEquals(0, file.length());
    }
}
