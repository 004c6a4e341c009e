/*
 * Reports hybrid mode and peer-to-peer token counts; the counts are boxed Long values, so either
 * may be null.
 */
package io.miviVia.hyperSpace.service.api;

import io.miviVia.cli.Field;

public record PeerToPeerStatsResponse(
        @Field(description = "Whether navigator policy is hybrid")
        boolean hybridMode,

        @Field(description = "Maximum peer to peer tokens", example = "1000")
        Long maximumTokens,

        @Field(description = "Remaining peer to peer tokens", example = "500")
        Long remainingTokens
) {
}
