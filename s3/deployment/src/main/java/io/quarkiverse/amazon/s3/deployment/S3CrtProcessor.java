/*
 * Build conditions for the S3 CRT client.
 */
package io.quarkiverse.amazon.s3.deployment;

import java.util.function.BooleanSupplier;

public class S3CrtProcessor {

    /**
     * True when the AWS CRT S3 client is on the class path.
     */
    public static final class IsAmazonCrtS3ClientPresent implements BooleanSupplier {
        @Override
        public boolean getAsBoolean() {
            try {
                Class.forName("software.amazon.awssdk.crt.s3.S3Client", false,
                        Thread.currentThread().getContextClassLoader());
                return true;
            } catch (ClassNotFoundException | LinkageError absent) {
                return false;
            }
        }
    }
}
