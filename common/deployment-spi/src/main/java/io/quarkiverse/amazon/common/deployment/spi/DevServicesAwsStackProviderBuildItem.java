/*
 * Carries one service's name, its dev services build-time config and a provider that prepares the
 * AWS stack container and maps it to client configuration. As a multi build item, several of these
 * can be produced in one build. The second constructor adapts a BiConsumer and a Function into a
 * provider.
 */
package io.quarkiverse.amazon.common.deployment.spi;

import io.quarkiverse.amazon.common.runtime.DevServicesBuildTimeConfig;
import io.quarkus.builder.item.MultiBuildItem;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

public final class DevServicesAwsStackProviderBuildItem extends MultiBuildItem {
    private final String serviceName;
    private final DevServicesAwsStackExtensionProvider devProvider;

    private final DevServicesBuildTimeConfig config;

    public DevServicesAwsStackProviderBuildItem(final String serviceName,
            final DevServicesBuildTimeConfig config,
            final DevServicesAwsStackExtensionProvider devProvider) {
        this.serviceName = serviceName;
        this.config = config;
        this.devProvider = devProvider;
    }

    public String getServiceName() {
        return serviceName;
    }

    public DevServicesAwsStackProviderBuildItem(final String serviceName,
            final DevServicesBuildTimeConfig config,
            final BiConsumer<DevServicesBuildTimeConfig, AwsStackContainer> prepare,
            final Function<AwsStackContainer, Map<String, String>> clientConfig) {
        this.serviceName = serviceName;
        this.config = config;
        // The anonymous provider captures this item's config, so every prepare call receives it
        // along with the container. getClientConfig returns the same function instance each time.
        this.devProvider = new DevServicesAwsStackExtensionProvider() {
            @Override
            public void prepareAwsStackContainer(final AwsStackContainer awsStackContainer) {
                prepare.accept(config, awsStackContainer);
            }

            @Override
            public Function<AwsStackContainer, Map<String, String>> getClientConfig() {
                return clientConfig;
            }
        };

    }

    public DevServicesAwsStackExtensionProvider getDevProvider() {
        return devProvider;
    }

    public DevServicesBuildTimeConfig getConfig() {
        return config;
    }
}
