/*
 * Starts, or joins, one AWS emulator container for all extensions whose dev-service request
 * selects the emulator provider. Requests are filtered, their container environments are merged,
 * and a running shared container found by label and port 9297 is reused if present. The returned
 * item holds the container factory, the connection details it publishes and a hook that lets each
 * requesting service prepare the stack. A separate additional-config item reads those published
 * details back and turns them into client properties.
 */
package io.quarkiverse.amazon.common.deployment.devservices;

import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.exception.NotFoundException;

import io.quarkiverse.amazon.common.deployment.spi.DevServicesAwsStackProviderBuildItem;
import io.quarkiverse.amazon.common.runtime.AwsEmulatorDevServicesBuildTimeConfig;
import io.quarkiverse.amazon.common.runtime.GlobalDevServicesBuildTimeConfig;
import io.quarkus.deployment.IsDevServicesSupportedByLaunchMode;
import io.quarkus.deployment.annotations.BuildProducer;
import io.quarkus.deployment.annotations.BuildStep;
import io.quarkus.deployment.annotations.BuildSteps;
import io.quarkus.deployment.builditem.DevServicesAdditionalConfigBuildItem;
import io.quarkus.deployment.builditem.DevServicesResultBuildItem;
import io.quarkus.deployment.builditem.DockerStatusBuildItem;
import io.quarkus.deployment.builditem.LaunchModeBuildItem;
import io.quarkus.deployment.builditem.Startable;
import io.quarkus.deployment.dev.devservices.DevServicesConfig;
import io.quarkus.devservices.common.ContainerAddress;
import io.quarkus.devservices.common.ContainerLocator;
import io.quarkus.runtime.LaunchMode;

import java.net.URI;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.microprofile.config.Config;
import org.eclipse.microprofile.config.ConfigProvider;
import org.jboss.logging.Logger;
import org.testcontainers.DockerClientFactory;

/**
 * These steps run only when the launch mode supports dev services and dev services are enabled
 * globally.
 */
@BuildSteps(onlyIf = { IsDevServicesSupportedByLaunchMode.class, DevServicesConfig.Enabled.class })
public class AwsEmulatorDevServicesProcessor {

    private static final Logger LOG = Logger.getLogger(AwsEmulatorDevServicesProcessor.class);

    // ContainerLocator looks for shared containers by this label.
    static final String LABEL = "quarkus-dev-service-aws-emulator";
    // This key and the three below are written by configProvider and read back by the
    // additional-config function, so both sides must use the same names.
    static final String ENDPOINT_KEY = "io.quarkiverse.amazon.devservices.aws-emulator.endpoint";
    private static final String DIRECTORY_KEY = "io.quarkiverse.amazon.devservices.aws-emulator.connection-directory";
    private static final String CONTAINER_ID_KEY = "io.quarkiverse.amazon.devservices.aws-emulator.container-id";
    private static final String STARTED_AT_KEY = "io.quarkiverse.amazon.devservices.aws-emulator.started-at";

    @BuildStep
    DevServicesResultBuildItem start(DockerStatusBuildItem docker, LaunchModeBuildItem launchMode,
            GlobalDevServicesBuildTimeConfig globalConfig, AwsEmulatorDevServicesBuildTimeConfig config,
            List<DevServicesAwsStackProviderBuildItem> requests,
            BuildProducer<DevServicesAdditionalConfigBuildItem> additionalConfig) {
        // A request's own provider wins; the global provider is used only when the request leaves
        // it empty.
        List<DevServicesAwsStackProviderBuildItem> services = requests.stream()
                .filter(request -> request.getConfig().provider()
                        .orElse(globalConfig.provider()) == GlobalDevServicesBuildTimeConfig.AwsStack.AWS_EMULATOR)
                .toList();
        // A null result means no dev service is produced; an unset enabled flag counts as enabled.
        if (services.isEmpty() || !config.enabled().orElse(true)) {
            return null;
        }
        if (!docker.isContainerRuntimeAvailable()) {
            LOG.warn("AWS Emulator Dev Services requires a container runtime. "
                    + "Configure an endpoint override to connect manually.");
            return null;
        }

        // Later putAll calls override earlier ones: service properties beat emulator properties,
        // which beat global ones, and among services the last request in the list wins on a
        // duplicate key.
        HashMap<String, String> environment = new HashMap<>(globalConfig.containerProperties());
        environment.putAll(config.containerProperties());
        services.forEach(request -> environment.putAll(request.getConfig().containerProperties()));
        Config applicationConfig = ConfigProvider.getConfig();
        // Sharing applies only in development mode, so in test mode shared is false even when
        // configured true.
        boolean shared = launchMode.getLaunchMode() == LaunchMode.DEVELOPMENT
                && config.shared().orElse(globalConfig.shared());
        // Look for an already running shared emulator container exposing port 9297
        Optional<SharedContainer> existing = new ContainerLocator(LABEL, AwsEmulatorContainer.CONTAINER_PORT)
                .locateContainer(config.serviceName(), shared, launchMode.getLaunchMode())
                .flatMap(SharedContainer::inspect);
        // Derive the client properties from the connection details published by the started container
        additionalConfig.produce(new DevServicesAdditionalConfigBuildItem(properties -> {
            // No endpoint means no emulator connection was published, so no client properties are
            // added.
            String endpoint = properties.get(ENDPOINT_KEY);
            if (endpoint == null) {
                return Map.of();
            }
            // Rebuilds the stack from the four published values so client properties can be
            // derived without holding the started container.
            return AbstractDevServicesAwsStackProcessor.clientProperties(AwsEmulatorContainer.reload(
                    URI.create(endpoint), Path.of(properties.get(DIRECTORY_KEY)), properties.get(CONTAINER_ID_KEY),
                    properties.get(STARTED_AT_KEY), applicationConfig), services);
        }));
        // Each value in serviceConfig takes part in describing this service; the shared
        // container's id, port and start time are included, so joining a different or restarted
        // container changes the description.
        return DevServicesResultBuildItem.owned()
                .feature("amazon-aws-emulator")
                .serviceName(config.serviceName())
                .serviceConfig(List.of(config, shared, Map.copyOf(environment),
                        AbstractDevServicesAwsStackProcessor.serviceConfigs(services),
                        existing.map(SharedContainer::identity).orElse(List.of())))
                .startable(() -> existing
                        .map(container -> (Connection) new AwsEmulatorContainer.Attached(container.info(),
                                container.address().getPort(), applicationConfig))
                        .orElseGet(() -> new AwsEmulatorContainer(config, environment, applicationConfig, shared)))
                .configProvider(Map.of(
                        ENDPOINT_KEY, container -> container.getConnectionInfo(),
                        DIRECTORY_KEY, container -> container.stack().directory().toString(),
                        CONTAINER_ID_KEY, container -> container.getContainerId(),
                        STARTED_AT_KEY, container -> container.stack().startedAt()))
                .postStartHook(container -> {
                    // Runs after the container is up, whether newly started or joined, so every
                    // requesting service prepares its part of the same stack.
                    AwsEmulatorContainer.Stack stack = container.stack();
                    services.forEach(service -> service.getDevProvider().prepareAwsStackContainer(stack));
                    LOG.infof("AWS Emulator Dev Services %s at %s",
                            existing.isPresent() ? "joined a shared container" : "started", stack.getEndpoint());
                })
                .build();
    }

    // Pairs the located address with a fresh inspection, so later code can use the container's
    // details and its start time.
    private record SharedContainer(ContainerAddress address, InspectContainerResponse info) {

        /**
         * Returns the container only if it still exists and is running.
         */
        static Optional<SharedContainer> inspect(ContainerAddress address) {
            // The container can disappear between being located and being inspected;
            // NotFoundException then yields an empty result instead of failing the build.
            try {
                InspectContainerResponse info = DockerClientFactory.lazyClient()
                        .inspectContainerCmd(address.getId()).exec();
                // Boolean.TRUE.equals treats a null running flag as not running.
                return Boolean.TRUE.equals(info.getState().getRunning())
                        ? Optional.of(new SharedContainer(address, info))
                        : Optional.empty();
            } catch (NotFoundException e) {
                return Optional.empty();
            }
        }

        List<Object> identity() {
            // The start time tells a restarted container apart from its earlier run when the id
            // and port stay the same.
            return List.of(address.getId(), address.getPort(), info.getState().getStartedAt());
        }
    }

    // Gives the attached and the newly started container one type, so configProvider and
    // postStartHook can call stack() on either.
    interface Connection extends Startable {
        AwsEmulatorContainer.Stack stack();
    }
}
