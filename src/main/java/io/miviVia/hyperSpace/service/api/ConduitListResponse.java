/*
 * Wraps a list of HyperSpace conduits as one immutable response value with a single component.
 */
package io.miviVia.hyperSpace.service.api;

import io.miviVia.cli.Field;
import io.miviVia.hyperSpace.service.HyperSpaceConduit;

import java.util.List;

public record ConduitListResponse(
        @Field(description = "HyperSpace conduits")
        List<HyperSpaceConduit> conduits
) {
}
