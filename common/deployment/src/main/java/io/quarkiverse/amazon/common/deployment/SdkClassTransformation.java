/*
 * Rewrites one SDK class at build time with an ASM visitor. A CheckedVisitor reports in mismatch
 * whether the rewrite it expects happened, and visitEnd fails the build when it did not.
 */
package io.quarkiverse.amazon.common.deployment;

import io.quarkus.deployment.builditem.BytecodeTransformerBuildItem;
import io.quarkus.gizmo.Gizmo;

import java.util.function.Function;

import org.objectweb.asm.ClassVisitor;

public final class SdkClassTransformation {

    private SdkClassTransformation() {
    }

    public static BytecodeTransformerBuildItem transform(String className, Function<ClassVisitor, ClassVisitor> visitor) {
        return new BytecodeTransformerBuildItem(className, (name, next) -> visitor.apply(next));
    }

    public abstract static class CheckedVisitor extends ClassVisitor {

        protected CheckedVisitor(ClassVisitor next) {
            super(Gizmo.ASM_API_VERSION, next);
        }

        /**
         * Returns why the class does not have the expected shape, or null when it does.
         */
        protected abstract String mismatch();

        @Override
        public void visitEnd() {
            String mismatch = mismatch();
            if (mismatch != null) {
                throw new IllegalStateException("Unable to rewrite an AWS SDK class: " + mismatch);
            }
            super.visitEnd();
        }
    }
}
