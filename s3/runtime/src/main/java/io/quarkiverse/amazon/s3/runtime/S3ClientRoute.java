/*
 * Added at build time to S3 async client and transfer manager beans and injection points, so that
 * each injection point resolves to the bean with the same client name and CRT flag.
 */
package io.quarkiverse.amazon.s3.runtime;

import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.ElementType.METHOD;
import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.ElementType.TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import jakarta.inject.Qualifier;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

@Qualifier
@Retention(RUNTIME)
@Target({ TYPE, METHOD, FIELD, PARAMETER })
public @interface S3ClientRoute {
    String value();

    boolean crt();
}
