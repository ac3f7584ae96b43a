/*
 * Implemented at build time by the S3 CRT client builder, which has no public way to add an
 * execution interceptor.
 */
package io.quarkiverse.amazon.s3.runtime;

import software.amazon.awssdk.core.interceptor.ExecutionInterceptor;

public interface S3CrtContextAwareBuilder {

    void addContextInterceptor(ExecutionInterceptor interceptor);
}
