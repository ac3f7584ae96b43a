/*
 * On Quarkus shutdown, closes every registered AWS configuration source and then every AWS
 * expression handler. Each close is isolated: a failure is logged by exception class name only,
 * and the loop continues with the next one.
 */
package io.quarkiverse.amazon.common.config;

import io.quarkiverse.amazon.common.runtime.AwsConfigExpression;
import io.quarkus.runtime.ShutdownEvent;
import io.smallrye.config.SmallRyeConfig;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.event.Observes;

import org.eclipse.microprofile.config.ConfigProvider;
import org.eclipse.microprofile.config.spi.ConfigSource;
import org.jboss.logging.Logger;

/**
 * Closes AWS configuration sources and expression handlers on application shutdown.
 */
@ApplicationScoped
public class AwsConfigSourceCloser {
    private static final Logger LOG = Logger.getLogger(AwsConfigSourceCloser.class);

    void onStop(@Observes ShutdownEvent ignored) {
        SmallRyeConfig config = ConfigProvider.getConfig().unwrap(SmallRyeConfig.class);

        // A source's close is idempotent, so sources that already closed during startup return at
        // once.
        for (ConfigSource source : config.getConfigSources(AbstractAwsConfigSource.class)) {
            try {
                ((AbstractAwsConfigSource) source).close();
            } catch (Exception ignoredFailure) {
                LOG.errorf("Unable to close AWS configuration source %s [%s]", source.getName(),
                        ignoredFailure.getClass().getSimpleName());
            }
        }
        for (ConfigSource source : config.getConfigSources(AwsConfigExpression.class)) {
            try {
                ((AwsConfigExpression) source).close();
            } catch (Exception ignoredFailure) {
                LOG.errorf("Unable to close AWS expression handler %s [%s]", source.getName(),
                        ignoredFailure.getClass().getSimpleName());
            }
        }
    }
}
