/*
 * Prints configuration served from S3 objects in JSON, properties and YAML, and one value that an
 * ${s3::bucket/key#/pointer} expression selects.
 */
package io.quarkiverse.amazon.s3.example;

import io.quarkus.runtime.QuarkusApplication;
import io.quarkus.runtime.annotations.QuarkusMain;

import org.eclipse.microprofile.config.ConfigProvider;

@QuarkusMain
public class ExampleMain implements QuarkusApplication {

    @Override
    public int run(String... args) {
        for (String name : new String[] { "json.greeting", "properties.greeting", "yaml.greeting", "expression.user" }) {
            System.out.println(name + "=" + ConfigProvider.getConfig().getOptionalValue(name, String.class).orElse("<unset>"));
        }
        return 0;
    }
}
