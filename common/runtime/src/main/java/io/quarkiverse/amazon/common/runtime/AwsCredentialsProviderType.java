/*
 * The credentials providers an AWS client can be configured with.
 */
package io.quarkiverse.amazon.common.runtime;

public enum AwsCredentialsProviderType {
    /** The SDK's default provider chain. */
    DEFAULT,
    /** The access key id and secret access key given in configuration. */
    STATIC,
    /** A CDI bean, which config sources cannot use. */
    CUSTOM
}
