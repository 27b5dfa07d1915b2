package com.calrerex.coverage.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MappingIdGenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mapsEachMethodOnceAndSavesIt() throws Exception {
        File file = new File(tmp.getRoot(), "new/mapping.txt");
        MappingIdGen gen = new MappingIdGen(file.getPath());
        String run = gen.genMethodMD5(new CoverageMethod("com/a/B", "run", "(I)V"));
        String overload = gen.genMethodMD5(new CoverageMethod("com/a/B", "run", "()V"));
        assertEquals("2ac93a25e235ce7135e8a3f3e8a92544", run);
        assertNotEquals(run, overload);
        assertEquals(run, gen.genMethodMD5(new CoverageMethod("com/a/B", "run", "(I)V")));
        gen.saveMapping();
        String[] lines = new String(Files.readAllBytes(file.toPath())).split("\n");
        Arrays.sort(lines);
        String[] expected = {run + " com/a/B (I)V run", overload + " com/a/B ()V run"};
        Arrays.sort(expected);
        assertEquals(Arrays.asList(expected), Arrays.asList(lines));

        gen.clean();
        gen.saveMapping();
        assertEquals(Collections.emptyList(), Files.readAllLines(file.toPath()));
    }
}
