/*
 * Lets an extension prepare the shared AWS stack container and supply a function that turns it
 * into client configuration.
 */
package io.quarkiverse.amazon.common.deployment.spi;

import java.util.Map;
import java.util.function.Function;

/**
 * Provider for AWS DevServices stack extensions
 */
public interface DevServicesAwsStackExtensionProvider {

    void prepareAwsStackContainer(AwsStackContainer awsStackContainer);

    Function<AwsStackContainer, Map<String, String>> getClientConfig();
}
