/*
 * Combines all shapes collected so far into a single shape. MERGE appends every outline into one
 * non-zero path; the other modes pass the outlines to PathUtils.mergeShapes.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;

final class LottieMergePath implements LottieItem, LottieModifier {
    enum Mode {
        MERGE,
        ADD,
        SUBTRACT,
        INTERSECT,
        EXCLUDE
    }

    private final Mode mode;

    LottieMergePath(Mode mode) {
        this.mode = mode;
    }

    @Override
    public List<LottieShape> apply(List<LottieShape> shapes, double frame, LottieRenderContext context) {
        if (shapes.isEmpty()) {
            return shapes;
        }
        if (mode == Mode.MERGE) {
            Path2D compound = new Path2D.Double(Path2D.WIND_NON_ZERO);
            for (LottieShape shape : shapes) {
                if (shape.shape() != null) {
                    compound.append(shape.shape(), false);
                }
            }
            // The result has opacity 1 and takes the tint of the first input shape. Null outlines
            // are skipped, and an empty input list is returned as is.
            return List.of(new LottieShape(compound, 1.0f, shapes.getFirst().tint()));
        }
        List<Shape> shapeList = new ArrayList<>();
        for (LottieShape shape : shapes) {
            if (shape.shape() != null) {
                shapeList.add(shape.shape());
            }
        }
        Shape merged = PathUtils.mergeShapes(shapeList, mode);
        return List.of(new LottieShape(merged, 1.0f, shapes.getFirst().tint()));
    }
}
