package io.quarkiverse.amazon.s3.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.quarkus.test.junit.main.Launch;
import io.quarkus.test.junit.main.LaunchResult;
import io.quarkus.test.junit.main.QuarkusMainTest;

import org.junit.jupiter.api.Test;

/**
 * Test mode starts the AWS emulator stand-in as a dev service; it hands S3 requests on to the
 * s3proxy stand-in, which stubs/s3proxy.sh loaded with example/objects.
 */
@QuarkusMainTest
class ExampleMainTest {

    @Test
    @Launch
    void printsValuesReadThroughTheEmulator(LaunchResult result) {
        String output = result.getOutput();
        assertTrue(output.contains("json.greeting=Hello from JSON"), output);
        assertTrue(output.contains("properties.greeting=Hello from properties"), output);
        assertTrue(output.contains("yaml.greeting=Hello from YAML"), output);
        assertTrue(output.contains("expression.user=alice"), output);
    }
}
