/*
 * Rewrites the SDK methods that the predicate selects by name and descriptor, so that the future
 * each returns completes on the Vert.x context current at the call. The build fails unless exactly
 * the expected number of methods was rewritten.
 */
package io.quarkiverse.amazon.common.deployment;

import static org.objectweb.asm.Opcodes.ARETURN;
import static org.objectweb.asm.Opcodes.INVOKESTATIC;

import io.quarkiverse.amazon.common.runtime.VertxContextFuture;
import io.quarkus.gizmo.Gizmo;

import java.util.function.BiPredicate;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

public class CompositeOperationVisitor extends SdkClassTransformation.CheckedVisitor {

    private static final String FUTURE = "(Ljava/util/concurrent/CompletableFuture;)Ljava/util/concurrent/CompletableFuture;";

    private final int expected;
    private final BiPredicate<String, String> operation;
    private int rewritten;

    public CompositeOperationVisitor(ClassVisitor next, int expected, BiPredicate<String, String> operation) {
        super(next);
        this.expected = expected;
        this.operation = operation;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        MethodVisitor visitor = super.visitMethod(access, name, descriptor, signature, exceptions);
        if (visitor == null || !operation.test(name, descriptor)) {
            return visitor;
        }
        rewritten++;
        return new MethodVisitor(Gizmo.ASM_API_VERSION, visitor) {
            @Override
            public void visitInsn(int opcode) {
                // The returned future is replaced on the stack by one bound to the caller's context.
                if (opcode == ARETURN) {
                    super.visitMethodInsn(INVOKESTATIC, Type.getInternalName(VertxContextFuture.class),
                            "onCallerContext", FUTURE, false);
                }
                super.visitInsn(opcode);
            }
        };
    }

    @Override
    protected String mismatch() {
        return rewritten == expected ? null
                : "expected " + expected + " composite operation methods, found " + rewritten;
    }
}
