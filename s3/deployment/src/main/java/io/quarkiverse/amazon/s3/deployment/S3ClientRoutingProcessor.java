/*
 * Makes S3 async client and transfer manager beans and their injection points carry an
 * S3ClientRoute annotation, so that both sides can be matched by it. Injection points of those
 * types, given directly or wrapped in Instance, get a route built from their AmazonClient name and
 * whether S3Crt is present. Lookups marked @Any are left alone. Producer methods, producer fields
 * and bean classes of those types, including indexed implementors and subinterfaces, get a route
 * built the same way. They also get @Default when they have no other qualifier. Both transformers
 * call the same route(Collection), so a bean and an injection point with equal annotations get
 * equal route values.
 */
package io.quarkiverse.amazon.s3.deployment;

import io.quarkiverse.amazon.common.AmazonClient;
import io.quarkiverse.amazon.s3.runtime.S3ClientRoute;
import io.quarkiverse.amazon.s3.runtime.S3Crt;
import io.quarkus.arc.deployment.AdditionalBeanBuildItem;
import io.quarkus.arc.deployment.AnnotationsTransformerBuildItem;
import io.quarkus.arc.deployment.InjectionPointTransformerBuildItem;
import io.quarkus.arc.processor.AnnotationsTransformer;
import io.quarkus.arc.processor.DotNames;
import io.quarkus.arc.processor.InjectionPointsTransformer;
import io.quarkus.deployment.annotations.BuildStep;
import io.quarkus.deployment.builditem.CombinedIndexBuildItem;

import jakarta.enterprise.inject.Default;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jboss.jandex.AnnotationInstance;
import org.jboss.jandex.ClassInfo;
import org.jboss.jandex.DotName;
import org.jboss.jandex.Type;

import software.amazon.awssdk.services.s3.S3AsyncClient;

public class S3ClientRoutingProcessor {

    @BuildStep
    AdditionalBeanBuildItem qualifier() {
        // Registers the S3ClientRoute type with Arc, because the transformers below add it to
        // targets that never declare it in source.
        return new AdditionalBeanBuildItem(S3ClientRoute.class);
    }

    private static final DotName CLIENT = DotName.createSimple(S3AsyncClient.class);
    /**
     * A string name rather than a class literal keeps this class loadable even when the transfer
     * manager type is absent from the classpath.
     */
    private static final DotName MANAGER = DotName.createSimple("software.amazon.awssdk.transfer.s3.S3TransferManager");
    private static final DotName NAMED = DotName.createSimple(AmazonClient.class);
    private static final DotName CRT = DotName.createSimple(S3Crt.class);

    /**
     * Builds a detached annotation instance with no target; for example, route("<default>", false)
     * gives S3ClientRoute(value = "<default>", crt = false).
     */
    static AnnotationInstance route(String route, boolean crt) {
        return AnnotationInstance.builder(S3ClientRoute.class)
                .add("value", route)
                .add("crt", crt)
                .build();
    }

    /**
     * Takes the value of the first AmazonClient annotation, or "<default>" if there is none, and
     * sets crt if any S3Crt annotation is present; for example, AmazonClient("a") plus S3Crt gives
     * route("a", true).
     */
    private static AnnotationInstance route(Collection<AnnotationInstance> anns) {
        String route = anns.stream()
                .filter(ann -> ann.name().equals(NAMED))
                .findFirst()
                .map(ann -> ann.value().asString())
                .orElse("<default>");

        return route(route, anns.stream()
                .anyMatch(ann -> ann.name().equals(CRT)));
    }

    @BuildStep
    InjectionPointTransformerBuildItem injections() {
        return new InjectionPointTransformerBuildItem(new InjectionPointsTransformer() {
            public boolean appliesTo(Type type) {
                // Unwraps Instance<T> to T, so that programmatic lookups of a client or transfer
                // manager are routed like direct injection points.
                if (type.name().equals(DotNames.INSTANCE) && type.kind() == Type.Kind.PARAMETERIZED_TYPE) {
                    type = type.asParameterizedType().arguments().get(0);
                }

                return type.name().equals(CLIENT) || type.name().equals(MANAGER);
            }

            public void transform(TransformationContext ctx) {
                // An @Any injection point keeps seeing every client bean whatever its route, so no
                // route is added.
                if (ctx.getQualifiers().stream().anyMatch(ann -> ann.name().equals(DotNames.ANY))) {
                    return;
                }

                // The current qualifiers, such as AmazonClient and S3Crt, decide the route; they
                // are kept, and the route is added next to them.
                ctx.transform()
                        .add(route(ctx.getQualifiers()))
                        .done();
            }
        });
    }

    @BuildStep
    AnnotationsTransformerBuildItem producers(CombinedIndexBuildItem index) {
        // client and transfer manager types with their known implementors and subinterfaces
        Set<DotName> types = new HashSet<>();
        types.add(CLIENT);
        types.add(MANAGER);

        // Only types in the combined index are found, so bean classes or producers typed as an
        // indexed subtype are also matched.
        index.getIndex().getAllKnownImplementors(CLIENT).forEach(info -> types.add(info.name()));
        index.getIndex().getAllKnownImplementors(MANAGER).forEach(info -> types.add(info.name()));
        index.getIndex().getAllKnownSubinterfaces(CLIENT).forEach(info -> types.add(info.name()));
        index.getIndex().getAllKnownSubinterfaces(MANAGER).forEach(info -> types.add(info.name()));

        return new AnnotationsTransformerBuildItem(new AnnotationsTransformer() {
            public void transform(TransformationContext ctx) {
                DotName type;
                // Picks the type that decides whether the target is relevant; other kinds, such as
                // method parameters, yield null, which the set never contains, so they are
                // skipped.
                switch (ctx.getTarget().kind()) {
                    case CLASS:
                        type = ctx.getTarget().asClass().name();
                        break;
                    case METHOD:
                        type = ctx.getTarget().asMethod().returnType().name();
                        break;
                    case FIELD:
                        type = ctx.getTarget().asField().type().name();
                        break;
                    default:
                        type = null;
                }

                if (!types.contains(type)) {
                    return;
                }

                // Keeps only annotations placed on the target itself, dropping ones that the
                // context reports for nested elements such as method parameters.
                List<AnnotationInstance> anns = ctx.getAnnotations().stream()
                        .filter(ann -> ctx.getTarget().equals(ann.target()))
                        .toList();

                // put route annotation only if producer or bean and add default if no qualifier
                if (!ctx.isClass() && anns.stream()
                        .noneMatch(ann -> ann.name().equals(DotNames.PRODUCES))) {
                    // A non-producer method or field is skipped here; fields that are injection
                    // points are routed by the injection point transformer instead.
                    return;
                }

                // Counts an annotation as a qualifier only if its class is in the index and
                // declares @Qualifier; @Named and @Any are excluded, because CDI keeps the
                // implicit @Default alongside them.
                boolean hasQualifier = anns.stream().anyMatch(ann -> {
                    ClassInfo clazz = index.getIndex().getClassByName(ann.name());
                    return clazz != null &&
                            clazz.hasDeclaredAnnotation(DotNames.QUALIFIER) &&
                            !ann.name().equals(DotNames.NAMED) &&
                            !ann.name().equals(DotNames.ANY);
                });

                var transformation = ctx.transform()
                        .add(route(anns));

                // CDI drops the implicit @Default once another qualifier is present, so adding it
                // back keeps an unqualified producer resolvable at plain injection points.
                if (!hasQualifier) {
                    transformation.add(Default.class);
                }

                transformation.done();
            }
        });
    }
}
