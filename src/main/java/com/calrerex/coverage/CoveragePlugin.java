/*
 * Registers the coverage extension and, once the java plugin is present, adds a final compileJava
 * action that rewrites every compiled .class file in place through CoverageClassVisitor. One
 * MappingIdGen serves the whole build. It is cleared at the start of each run and saved to
 * build/coverage/mapping.txt after all classes are processed, so the file reflects only the latest
 * compile.
 */
package com.calrerex.coverage;

import com.calrerex.coverage.utils.MappingIdGen;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.tasks.compile.JavaCompile;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class CoveragePlugin implements Plugin<Project> {

    @Override
    public void apply(Project project) {
        CoverageExtension extension = project.getExtensions().create("coverage", CoverageExtension.class);
        MappingIdGen mappingIdGen = new MappingIdGen(project.getBuildDir() + "/coverage/mapping.txt");
        project.getPlugins().withId("java", plugin -> {
            JavaCompile compileJava = (JavaCompile) project.getTasks().getByName("compileJava");
            compileJava.doLast(task -> {
                mappingIdGen.clean();
                try {
                    for (File file : project.fileTree(compileJava.getDestinationDir()).getFiles()) {
                        if (file.getName().endsWith(".class")) {
                            // COMPUTE_MAXS recomputes the maximum stack and local sizes, which
                            // inserted instructions change.
                            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
                            new ClassReader(Files.readAllBytes(file.toPath()))
                                    .accept(new CoverageClassVisitor(writer, extension, mappingIdGen), 0);
                            Files.write(file.toPath(), writer.toByteArray());
                        }
                    }
                    mappingIdGen.saveMapping();
                } catch (IOException e) {
                    // The action lambda cannot throw checked exceptions, so I/O failures are
                    // rethrown unchecked and abort the action.
                    throw new UncheckedIOException(e);
                }
            });
        });
    }
}
