/*
 * Registers, at build time, a runtime service that builds an Apache 5 sync HTTP transport for each
 * Amazon client extension, but only when a matching client needs a sync class and the extension's
 * build config selects APACHE5. The step visits every extension and looks up the client whose AWS
 * name equals the extension's config name. On a match it registers a DATA-phase
 * AmazonClientSyncTransport service that depends on that client's AmazonClientFactory. It also
 * publishes the client name and sync class name as an AmazonClientSyncTransportBuildItem.
 */
package io.quarkiverse.amazon.common.deployment.apache5;

import io.quarkiverse.amazon.common.deployment.AmazonClientExtensionBuildItem;
import io.quarkiverse.amazon.common.deployment.AmazonClientSyncTransportBuildItem;
import io.quarkiverse.amazon.common.deployment.AmazonHttpClientsCheckedBuildItem;
import io.quarkiverse.amazon.common.deployment.RequireAmazonClientTransportBuilderBuildItem;
import io.quarkiverse.amazon.common.runtime.AmazonClientApache5TransportConfigurator;
import io.quarkiverse.amazon.common.runtime.AmazonClientFactory;
import io.quarkiverse.amazon.common.runtime.AmazonClientSyncTransport;
import io.quarkiverse.amazon.common.runtime.SyncHttpClientBuildTimeConfig;
import io.quarkus.core.Phase;
import io.quarkus.core.deployment.service.Action2;
import io.quarkus.core.deployment.service.ServiceRegistrar;
import io.quarkus.deployment.annotations.BuildProducer;
import io.quarkus.deployment.annotations.BuildStep;
import io.quarkus.deployment.annotations.Consume;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import org.jboss.jandex.DotName;

public class Apache5TransportBuilderProcessor {

    /**
     * Consuming AmazonHttpClientsCheckedBuildItem makes this step run only after the step that
     * produces that item.
     */
    @BuildStep()
    @Consume(AmazonHttpClientsCheckedBuildItem.class)
    void setupApache5SyncTransport(
            List<AmazonClientExtensionBuildItem> extensions,
            List<RequireAmazonClientTransportBuilderBuildItem> amazonClients,
            ServiceRegistrar registrar,
            BuildProducer<AmazonClientSyncTransportBuildItem> syncTransports) {

        extensions.forEach(extension -> createApache5SyncTransportBuilder(
                extension.getConfigName(),
                extension.getConfigPrefix(),
                amazonClients,
                registrar,
                extension.getBuildSyncConfig(),
                syncTransports));
    }

    void createApache5SyncTransportBuilder(
            String configName,
            String configPrefix,
            List<RequireAmazonClientTransportBuilderBuildItem> amazonClients,
            ServiceRegistrar registrar,
            SyncHttpClientBuildTimeConfig buildSyncConfig,
            BuildProducer<AmazonClientSyncTransportBuildItem> clientSyncTransports) {

        // findAny means that if several items share the name, only one is used; with no match,
        // nothing is registered for this extension.
        Optional<RequireAmazonClientTransportBuilderBuildItem> matchingClientBuildItem = amazonClients
                .stream().filter(
                        c -> c.getAwsClientName().equals(configName))
                .findAny();
        matchingClientBuildItem.ifPresent(client -> {
            // Clients without a sync class name get no sync transport from this step.
            if (!client.getSyncClassName().isPresent()) {
                return;
            }
            if (buildSyncConfig.type() != SyncHttpClientBuildTimeConfig.SyncClientType.APACHE5) {
                return;
            }
            // The service requires the same-named AmazonClientFactory, and the intersection cast
            // makes the lambda Serializable. The factory arrives untyped, hence the cast inside.
            registrar.forService(
                    AmazonClientSyncTransport.class,
                    configName)
                    .atPhase(Phase.DATA)
                    .require(AmazonClientFactory.class, configName)
                    .onStart((Action2 & Serializable) (ctx,
                            factory) -> new AmazonClientSyncTransport(
                                    new AmazonClientApache5TransportConfigurator().configureSync(
                                            configPrefix,
                                            ((AmazonClientFactory) factory).getSyncClientConfig())));
            // The earlier presence check guarantees that get() finds a sync class name here.
            clientSyncTransports.produce(
                    new AmazonClientSyncTransportBuildItem(
                            client.getAwsClientName(),
                            (DotName) client.getSyncClassName().get()));
        });

    }
}
