/*
 * Selects an AWS client by its configured name.
 */
package io.quarkiverse.amazon.common;

import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.ElementType.METHOD;
import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.ElementType.TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import jakarta.inject.Qualifier;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

/**
 * CDI qualifier naming the client an injection point or producer belongs to.
 */
@Qualifier
@Retention(RUNTIME)
@Target({ TYPE, METHOD, FIELD, PARAMETER })
public @interface AmazonClient {
    // The configured client name; CDI compares this member, so points and beans match only on an
    // equal name.
    String value();
}
