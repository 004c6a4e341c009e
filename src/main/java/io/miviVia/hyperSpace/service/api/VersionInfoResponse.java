/*
 * Reports version details: the application and API version strings, a development-mode flag, the
 * core URL and the application type, all as plain strings except the flag.
 */
package io.miviVia.hyperSpace.service.api;

import io.miviVia.cli.Field;

public record VersionInfoResponse(
        @Field(description = "HyperSpace application version", example = "5.2.045")
        String hyperSpaceVersion,

        @Field(description = "MiviVia API version", example = "5.2.021")
        String miviViaVersion,

        @Field(description = "Development mode enabled", example = "false")
        boolean developmentMode,

        @Field(description = "Core URL", example = "gateway.example")
        String coreURL,

        @Field(description = "Application type", example = "hyperSpace")
        String applicationType
) {
}
