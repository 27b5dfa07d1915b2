/*
 * Buffers a method's instructions as a tree. In visitEnd it prepends a call that passes the
 * method's MD5 id string to a static reporter, then replays the method to the wrapped visitor. The
 * id comes from MappingIdGen, which also records it for the mapping file. Constructors that chain
 * to another constructor of their own class get no call.
 */
package com.calrerex.coverage;

import com.calrerex.coverage.utils.CoverageMethod;
import com.calrerex.coverage.utils.MappingIdGen;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

public class CoverageMethodVisitor extends MethodNode {
    private MethodVisitor mv;
    private CoverageMethod coverageMethod;
    private MappingIdGen mappingIdGen;

    public CoverageMethodVisitor(int access, String name, String desc,
                                 String signature, String[] exceptions,
                                 CoverageMethod coverageMethod,
                                 MappingIdGen mappingIdGen, MethodVisitor mv) {
        super(Opcodes.ASM7, access, name, desc, signature, exceptions);
        this.coverageMethod = coverageMethod;
        this.mv = mv;
        this.mappingIdGen = mappingIdGen;
    }


    @Override
    public void visitEnd() {
        super.visitEnd();
        // Without a downstream visitor there is nowhere to emit the method, so it is dropped.
        if (mv == null) {
            return;
        }
        if (instructions != null) {
            boolean needInsert = true;
            // Constructors that delegate to another constructor of the same class are skipped
            if (name.equals("<init>")) {
                // Own-class `new`s here: their constructor calls are no delegation
                int ownNews = 0;
                // Each own-class NEW is paired with a later own-class <init> call, and only an
                // unpaired call counts as chaining. For new Foo() followed by this(...), the first
                // call takes the count from 1 to 0 and is paired. The second call sees 0 and
                // clears needInsert.
                for (int i = 0; i < instructions.size(); i++) {
                    AbstractInsnNode ins = instructions.get(i);
                    if (Opcodes.NEW == ins.getOpcode() && ((TypeInsnNode) ins).desc.equals(coverageMethod.className)) {
                        ownNews++;
                    }
                    if (Opcodes.INVOKESPECIAL == ins.getOpcode()) {
                        MethodInsnNode methodInsnNode = (MethodInsnNode) ins;
                        if (methodInsnNode.owner.equals(coverageMethod.className) &&
                                methodInsnNode.name.equals("<init>") && ownNews-- == 0) {
                            needInsert = false;
                            break;
                        }
                    }
                }
            }
            if (needInsert) {
                String md5 = mappingIdGen.genMethodMD5(coverageMethod);
                // Inserting at index 0 twice leaves LDC md5 before INVOKESTATIC, so the string is
                // on the stack when Report runs.
                instructions.insertBefore(instructions.get(0),
                        new MethodInsnNode(Opcodes.INVOKESTATIC,
                                "com/zhihu/android/community_base/CoverageReporter",
                                "Report",
                                "(Ljava/lang/String;)V",
                                false)
                );
                instructions.insertBefore(instructions.get(0), new LdcInsnNode(md5));
            }
        }
        // Replays the edited instructions into mv; without this, mv receives nothing for the
        // method.
        accept(mv);
    }
}
