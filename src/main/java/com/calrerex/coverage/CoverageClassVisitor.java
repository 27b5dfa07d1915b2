/*
 * Rewrites one class during an ASM pass. visit decides from the extension's whitelist whether the
 * class is instrumented. visitMethod wraps each eligible method in a CoverageMethodVisitor keyed
 * by class, name and descriptor, and every wrapper shares one MappingIdGen. visitEnd may then add
 * a static initialiser. visit must come first because it sets className and instrument, and
 * hasClinit is complete only after every method has been visited.
 */
package com.calrerex.coverage;

import com.calrerex.coverage.utils.CoverageMethod;
import com.calrerex.coverage.utils.MappingIdGen;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class CoverageClassVisitor extends ClassVisitor {
    private CoverageExtension extension;
    private MappingIdGen mappingIdGen;
    private String className;
    private boolean instrument;
    private boolean hasClinit;

    public CoverageClassVisitor(ClassVisitor cv, CoverageExtension extension, MappingIdGen mappingIdGen) {
        super(Opcodes.ASM7, cv);
        this.extension = extension;
        this.mappingIdGen = mappingIdGen;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        className = name;
        // Internal names use slashes, so com/a/B is matched as com.a.B. The match is a plain
        // prefix, so an entry com.a also covers com.ab.C, and an empty whitelist instruments
        // nothing.
        instrument = extension.whiteList.stream().anyMatch(name.replace('/', '.')::startsWith);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        boolean clinit = name.equals("<clinit>");
        hasClinit |= clinit;
        // Abstract and native methods have no body to add code to, so they pass through unwrapped.
        if (!instrument || (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0
                || (extension.clinitOnly && !clinit)) {
            return mv;
        }
        return new CoverageMethodVisitor(access, name, desc, signature, exceptions,
                new CoverageMethod(className, name, desc), mappingIdGen, mv);
    }

    @Override
    public void visitEnd() {
        // Class mode: a class with no static initialiser gets one.
        if (instrument && extension.clinitOnly && !hasClinit) {
            // Calling this visitMethod rather than the delegate sends the new initialiser through
            // the same filter, so it is wrapped like any other method. It has to run before
            // super.visitEnd closes the class.
            MethodVisitor mv = visitMethod(Opcodes.ACC_STATIC, "<clinit>", "()V", null, null);
            mv.visitCode();
            mv.visitInsn(Opcodes.RETURN);
            // Zero maxima are placeholders; the ClassWriter in CoveragePlugin uses COMPUTE_MAXS
            // and recomputes them.
            mv.visitMaxs(0, 0);
            mv.visitEnd();
        }
        super.visitEnd();
    }
}
