/*
 * Helpers shared by the processors that start an emulated AWS stack: the client properties of the
 * requesting services, their description for dev-service reuse, and the container's route to the
 * host.
 */
package io.quarkiverse.amazon.common.deployment.devservices;

import io.quarkiverse.amazon.common.deployment.spi.AwsStackContainer;
import io.quarkiverse.amazon.common.deployment.spi.DevServicesAwsStackProviderBuildItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.testcontainers.containers.GenericContainer;

public abstract class AbstractDevServicesAwsStackProcessor {

    /**
     * Merges the client properties of every service; a later service wins on a duplicate key.
     */
    static Map<String, String> clientProperties(AwsStackContainer stack,
            List<DevServicesAwsStackProviderBuildItem> services) {
        Map<String, String> properties = new HashMap<>();
        services.forEach(service -> properties.putAll(service.getDevProvider().getClientConfig().apply(stack)));
        return properties;
    }

    /**
     * Describes each service by its name and dev-services config.
     */
    static Object serviceConfigs(List<DevServicesAwsStackProviderBuildItem> services) {
        return services.stream().map(service -> List.of(service.getServiceName(), service.getConfig())).toList();
    }

    /**
     * Lets the container reach services on the host as host.docker.internal.
     */
    static void configureHostAccess(GenericContainer<?> container) {
        container.withExtraHost("host.docker.internal", "host-gateway");
    }
}
