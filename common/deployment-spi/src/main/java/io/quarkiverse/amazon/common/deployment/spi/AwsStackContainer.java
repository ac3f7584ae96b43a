package io.quarkiverse.amazon.common.deployment.spi;

import java.net.URI;

/**
 * Endpoint, region and credentials that clients need to reach the stack.
 */
public interface AwsStackContainer {

    URI getEndpoint();

    String getRegion();

    String getAccessKey();

    String getSecretKey();

}
