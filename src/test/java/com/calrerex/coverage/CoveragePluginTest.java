/*
 * Runs the plugin against a throwaway Gradle project. compile copies the already compiled nested
 * fixture classes into compileJava's output and runs the plugin's appended action directly instead
 * of javac. It then reads back every method whose first instruction loads a constant, keyed as
 * owner, name and descriptor. expect builds the ids those keys should get as MD5 hashes of the
 * same text, so each test compares which methods were instrumented and with which id.
 */
package com.calrerex.coverage;

import static org.junit.Assert.assertEquals;

import com.calrerex.coverage.utils.MD5Util;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import org.gradle.api.Project;
import org.gradle.api.tasks.compile.JavaCompile;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodNode;

public class CoveragePluginTest {
    private static final String OWNER = "com/calrerex/coverage/CoveragePluginTest$";

    public static class Fixture {
        public Fixture() {
            this(1);
        }

        public Fixture(int x) {
            // This constructor creates its object with new rather than this(...), so method mode
            // still reports it. Fixture(), which delegates through this(1), is expected to be left
            // out.
            if (x == 0) new Fixture();
        }

        static Fixture create() {
            return new Fixture();
        }
    }

    /**
     * Only Fixture is whitelisted, but the prefix match also takes in FixtureShape. Its static
     * field gives it a real initialiser, and abstract draw gets no id.
     */
    public abstract static class FixtureShape {
        static final Object LOCK = new Object();

        abstract void draw();
    }

    /**
     * Matches no whitelist prefix, so it is expected to stay unchanged.
     */
    public static class Other {
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Map<String, String> compile(boolean clinitOnly) throws Exception {
        Project project = ProjectBuilder.builder().withProjectDir(tmp.getRoot()).build();
        project.getPluginManager().apply("java");
        project.getPluginManager().apply("com.calrerex.coverage");
        CoverageExtension extension = project.getExtensions().getByType(CoverageExtension.class);
        extension.whiteList.add("com.calrerex.coverage.CoveragePluginTest$Fixture");
        extension.clinitOnly = clinitOnly;
        JavaCompile compileJava = (JavaCompile) project.getTasks().getByName("compileJava");
        for (String name : new String[]{"Fixture", "FixtureShape", "Other"}) {
            File file = new File(compileJava.getDestinationDir(), OWNER + name + ".class");
            file.getParentFile().mkdirs();
            Files.copy(getClass().getResourceAsStream("CoveragePluginTest$" + name + ".class"), file.toPath());
        }
        // The last action is the one the plugin added with doLast, so running it instruments the
        // copied classes without compiling anything.
        compileJava.getActions().get(compileJava.getActions().size() - 1).execute(compileJava);

        Map<String, String> ids = new HashMap<>();
        for (File file : project.fileTree(compileJava.getDestinationDir())) {
            ClassNode node = new ClassNode();
            new ClassReader(Files.readAllBytes(file.toPath())).accept(node, 0);
            for (MethodNode method : node.methods) {
                // A leading constant load is taken as the mark of instrumentation, and the loaded
                // string is the id.
                if (method.instructions.getFirst() instanceof LdcInsnNode) {
                    ids.put(node.name + " " + method.name + " " + method.desc,
                            (String) ((LdcInsnNode) method.instructions.getFirst()).cst);
                }
            }
        }
        return ids;
    }

    private static Map<String, String> expect(String... methods) {
        Map<String, String> ids = new HashMap<>();
        for (String method : methods) {
            ids.put(OWNER + method, MD5Util.INSTANCE.toMD5(OWNER + method));
        }
        return ids;
    }

    @Test
    public void methodModeReportsEveryMethodButDelegatingConstructors() throws Exception {
        Map<String, String> ids = compile(false);
        assertEquals(expect("Fixture <init> (I)V", "Fixture create ()L" + OWNER + "Fixture;",
                "FixtureShape <init> ()V", "FixtureShape <clinit> ()V"), ids);
        Map<String, String> mapped = new HashMap<>();
        for (String line : Files.readAllLines(new File(tmp.getRoot(), "build/coverage/mapping.txt").toPath())) {
            String[] parts = line.split(" ");
            // Mapping lines are read as id, class, descriptor and name, then reordered into the
            // same key format as ids.
            mapped.put(parts[1] + " " + parts[3] + " " + parts[2], parts[0]);
        }
        assertEquals(ids, mapped);
    }

    @Test
    public void classModeReportsOnlyStaticInitialisersAddingMissingOnes() throws Exception {
        // Fixture has no static initialiser, so its expected id comes from the one the visitor
        // adds. Constructors and create are not reported in this mode.
        assertEquals(expect("Fixture <clinit> ()V", "FixtureShape <clinit> ()V"), compile(true));
    }
}
