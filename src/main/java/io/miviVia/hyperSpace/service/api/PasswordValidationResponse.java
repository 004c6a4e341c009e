/*
 * Wraps a single PasswordValidationResult as a one-component record for returning a validation
 * outcome.
 */
package io.miviVia.hyperSpace.service.api;

import io.miviVia.cli.Field;
import io.miviVia.security.PasswordValidationResult;

public record PasswordValidationResponse(
        @Field(description = "Password validation result", example = "pass")
        PasswordValidationResult result
) {
}
