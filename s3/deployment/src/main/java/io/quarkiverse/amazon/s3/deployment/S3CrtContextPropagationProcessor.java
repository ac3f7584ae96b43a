/*
 * When the CRT S3 client is on the classpath and the Vert.x capability is present, rewrites two
 * SDK classes at build time. The CRT client builder is made to implement S3CrtContextAwareBuilder
 * and gains a synthetic void addContextInterceptor that forwards to its fluent
 * addExecutionInterceptor. The CRT client's copyObject method is passed to
 * CompositeOperationVisitor. BuilderVisitor counts the exact addExecutionInterceptor signatures it
 * sees and reports a mismatch message unless it finds exactly one.
 */
package io.quarkiverse.amazon.s3.deployment;

import static org.objectweb.asm.Opcodes.ACC_PUBLIC;
import static org.objectweb.asm.Opcodes.ACC_SYNTHETIC;
import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.INVOKEVIRTUAL;
import static org.objectweb.asm.Opcodes.POP;
import static org.objectweb.asm.Opcodes.RETURN;

import io.quarkiverse.amazon.common.deployment.CompositeOperationVisitor;
import io.quarkiverse.amazon.common.deployment.SdkClassTransformation;
import io.quarkiverse.amazon.s3.runtime.S3CrtContextAwareBuilder;
import io.quarkus.deployment.Capabilities;
import io.quarkus.deployment.Capability;
import io.quarkus.deployment.annotations.BuildStep;
import io.quarkus.deployment.builditem.BytecodeTransformerBuildItem;

import java.util.Arrays;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

public class S3CrtContextPropagationProcessor {

    static final String CLIENT = "software.amazon.awssdk.services.s3.internal.crt.DefaultS3CrtAsyncClient";
    /**
     * A nested class uses '$' in its binary name; calls replace '.' with '/' to form the JVM
     * internal name.
     */
    static final String BUILDER = CLIENT + "$DefaultS3CrtClientBuilder";

    private static final String INTERCEPTOR = "Lsoftware/amazon/awssdk/core/interceptor/ExecutionInterceptor;";

    @BuildStep(onlyIf = S3CrtProcessor.IsAmazonCrtS3ClientPresent.class)
    BytecodeTransformerBuildItem transformCrtBuilder(Capabilities capabilities) {
        // Without Vert.x, returning null yields no transformer item, so the SDK class stays
        // untouched.
        if (!capabilities.isPresent(Capability.VERTX)) {
            return null;
        }
        return SdkClassTransformation.transform(BUILDER, BuilderVisitor::new);
    }

    static final class BuilderVisitor extends SdkClassTransformation.CheckedVisitor {
        private int interceptorMethods;

        BuilderVisitor(ClassVisitor next) {
            super(next);
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            // Appends the interface after the existing ones and leaves their order unchanged; an
            // empty array becomes a one-element array.
            String[] copy = Arrays.copyOf(interfaces, interfaces.length + 1);
            copy[interfaces.length] = Type.getInternalName(S3CrtContextAwareBuilder.class);
            super.visit(version, access, name, signature, superName, copy);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            // Matches only the overload that takes an ExecutionInterceptor and returns the builder
            // type itself, the one the synthetic method calls.
            if (name.equals("addExecutionInterceptor") &&
                    descriptor.equals("(" + INTERCEPTOR + ")L"
                            + BUILDER.replace('.', '/') + ";")) {
                interceptorMethods++;
            }
            return super.visitMethod(access, name, descriptor, signature, exceptions);
        }

        protected String mismatch() {
            // Any count but one gives a message, for example "expected one addExecutionInterceptor
            // method, found 0".
            return interceptorMethods == 1 ? null
                    : "expected one addExecutionInterceptor method, found " + interceptorMethods;
        }

        @Override
        public void visitEnd() {
            // synthetic addContextInterceptor delegating to addExecutionInterceptor and discarding its result
            MethodVisitor visitor = super.visitMethod(ACC_PUBLIC | ACC_SYNTHETIC, "addContextInterceptor",
                    "(" + INTERCEPTOR + ")V", null, null);
            // A null visitor means a later visitor in the chain discards the method, so no code is
            // emitted.
            if (visitor != null) {
                visitor.visitCode();
                // Pushes this and then the interceptor argument as receiver and argument of the
                // virtual call.
                visitor.visitVarInsn(ALOAD, 0);
                visitor.visitVarInsn(ALOAD, 1);
                visitor.visitMethodInsn(INVOKEVIRTUAL, BUILDER.replace('.', '/'), "addExecutionInterceptor",
                        "(" + INTERCEPTOR + ")L" + BUILDER.replace('.', '/') + ";", false);
                // Discards the returned builder, so the operand stack is empty for the void
                // RETURN.
                visitor.visitInsn(POP);
                visitor.visitInsn(RETURN);
                // At most two stack slots (this and the argument) and two locals (this and the
                // single parameter).
                visitor.visitMaxs(2, 2);
                visitor.visitEnd();
            }
            // The synthetic method must be emitted before the class is closed, so the delegate
            // call comes last.
            super.visitEnd();
        }
    }

    @BuildStep(onlyIf = S3CrtProcessor.IsAmazonCrtS3ClientPresent.class)
    BytecodeTransformerBuildItem transformCrtCopy(Capabilities capabilities) {
        if (!capabilities.isPresent(Capability.VERTX)) {
            return null;
        }
        return SdkClassTransformation.transform(CLIENT, CopyVisitor::new);
    }

    static final class CopyVisitor extends CompositeOperationVisitor {
        CopyVisitor(ClassVisitor next) {
            // Only the copyObject overload taking a CopyObjectRequest and returning a
            // CompletableFuture is matched; other overloads with that name are left as they are.
            super(next, 1, (name, descriptor) -> name.equals("copyObject") &&
                    descriptor.equals("(Lsoftware/amazon/awssdk/services/s3/model/CopyObjectRequest;)Ljava/util/concurrent/CompletableFuture;"));
        }
    }
}
