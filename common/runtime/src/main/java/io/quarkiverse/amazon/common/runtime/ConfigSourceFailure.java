/*
 * Maps an exception thrown while fetching configuration to a FetchFailure category. The checks run
 * in a fixed order, so the first match wins: malformed content first, then AWS service errors by
 * status or error code, then network and timeout failures, with OTHER as the fallback.
 */
package io.quarkiverse.amazon.common.runtime;

import io.quarkiverse.amazon.common.config.FetchFailure;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.util.concurrent.TimeoutException;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.ApiCallAttemptTimeoutException;
import software.amazon.awssdk.core.exception.ApiCallTimeoutException;
import software.amazon.awssdk.core.exception.SdkClientException;

public final class ConfigSourceFailure {

    private ConfigSourceFailure() {
    }

    public static FetchFailure classify(Exception failure) {
        // Only one level of cause is inspected, so an exception that directly wraps a
        // CharacterCodingException counts as INVALID_CONTENT, but a deeper wrapping does not.
        if (failure instanceof IllegalArgumentException || failure instanceof CharacterCodingException
                || failure.getCause() instanceof CharacterCodingException) {
            return FetchFailure.INVALID_CONTENT;
        }

        if (failure instanceof AwsServiceException awsFailure) {
            // When the error details or code are missing or blank, the exception's simple class
            // name is matched instead.
            String errorCode = awsFailure.awsErrorDetails() == null ? null : awsFailure.awsErrorDetails().errorCode();
            if (errorCode == null || errorCode.isBlank()) {
                errorCode = awsFailure.getClass().getSimpleName();
            }

            if (awsFailure.statusCode() == 403 || "AccessDeniedException".equals(errorCode)
                    || "AccessDenied".equals(errorCode) || "KMSAccessDeniedException".equals(errorCode)) {
                return FetchFailure.ACCESS_DENIED;
            }
            if (awsFailure.statusCode() == 404 || "ResourceNotFoundException".equals(errorCode)
                    || "ParameterNotFound".equals(errorCode)) {
                return FetchFailure.MISSING;
            }
            // A service error matching none of these groups, e.g. status 400 with an unknown code,
            // falls through and ends as OTHER unless its cause is an IOException or
            // TimeoutException.
            if (awsFailure.isThrottlingException() || awsFailure.statusCode() == 429 || awsFailure.statusCode() >= 500
                    || "ThrottlingException".equals(errorCode) || "InternalServerException".equals(errorCode)) {
                return FetchFailure.TRANSIENT;
            }
        }

        // Because && binds tighter than ||, the retryable test applies only to SdkClientException.
        if (failure instanceof IOException || failure instanceof TimeoutException
                || failure instanceof ApiCallTimeoutException || failure instanceof ApiCallAttemptTimeoutException
                || failure instanceof SdkClientException client && client.retryable()
                || failure.getCause() instanceof IOException || failure.getCause() instanceof TimeoutException) {
            return FetchFailure.TRANSIENT;
        }

        return FetchFailure.OTHER;
    }
}
