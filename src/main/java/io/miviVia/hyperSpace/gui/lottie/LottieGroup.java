/*
 * Renders a group of shape items under one animated transform and opacity. Items are walked from
 * last to first, so shapes are prepended and each modifier or style records how many shapes were
 * listed after it. Modifiers then reshape only the shapes listed before them, and styles paint
 * only those shapes. A nested group renders itself on this group's transformed graphics with the
 * modifiers found so far plus any from above, and it also passes its shapes up through getShapes
 * so that this group's styles paint them too.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

final class LottieGroup implements LottieItem, LottieRenderable {
    private final List<LottieItem> items;
    private final LottieTransform transform;

    LottieGroup(List<LottieItem> items, LottieTransform transform) {
        this.items = items;
        this.transform = transform;
    }

    @Override
    public void render(Graphics2D graphics2D, double frame, float parentAlpha, LottieRenderContext context) {
        renderWithModifiers(graphics2D, frame, parentAlpha, context, List.of());
    }

    private void renderWithModifiers(Graphics2D graphics2D,
                                     double frame,
                                     float parentAlpha,
                                     LottieRenderContext context,
                                     List<LottieModifier> externalModifiers) {
        // The copy keeps the transform applied below out of the caller's graphics, and it is
        // disposed at the end.
        Graphics2D graphicsCopy = (Graphics2D) graphics2D.create();
        // Group opacity multiplies into the inherited alpha: a parent alpha of 0.5 with a group
        // opacity of 0.6 gives 0.3, which styles receive and nested groups inherit.
        float alpha = parentAlpha * transform.getOpacityAtFrame(frame);
        transform.applyTransform(graphicsCopy, frame);

        List<LottieShape> currentShapes = new ArrayList<>();
        List<LottieModifier> modifiers = new ArrayList<>();
        List<LottieStyle> styles = new ArrayList<>();
        // The number of shapes already collected when each modifier or style is found: those are
        // listed after it and stay at the end of the list, out of its reach.
        List<Integer> modifierShapesAfter = new ArrayList<>();
        List<Integer> styleShapesAfter = new ArrayList<>();

        for (int i = items.size() - 1; i >= 0; i--) {
            LottieItem item = items.get(i);
            if (item instanceof LottieGroup group) {
                // Because the walk runs backwards, modifiers here holds only the items listed
                // after the nested group.
                List<LottieModifier> combined = combineModifiers(modifiers, externalModifiers);
                // The nested group's shapes, transformed into this group's space, are also painted
                // by this group's styles listed after it.
                List<LottieShape> groupShapes = group.getShapes(frame, 1f, context, List.of());
                if (!groupShapes.isEmpty()) {
                    currentShapes.addAll(0, groupShapes);
                }
                // The nested group gets the transformed copy, so its own transform stacks on top
                // of this group's.
                group.renderWithModifiers(graphicsCopy, frame, alpha, context, combined);
            } else if (item instanceof LottiePathProvider provider) {
                Shape shape = provider.getShape(frame, context);
                if (shape != null) {
                    String name = provider.getName();
                    if (context.isShapeEnabled(name)) {
                        // Disabled shapes are dropped here, and the context's tint is kept with
                        // the shape; styles check that tint for null.
                        currentShapes.addFirst(new LottieShape(shape, 1f, context.getShapeTint(name)));
                    }
                }
            } else if (item instanceof LottieModifier modifier) {
                modifiers.addFirst(modifier);
                modifierShapesAfter.addFirst(currentShapes.size());
            } else if (item instanceof LottieStyle style) {
                // Styles are appended during the backward walk, so the last listed style comes
                // first here and is painted first, under the styles listed before it.
                styles.add(style);
                styleShapesAfter.add(currentShapes.size());
            }
        }

        // External modifiers come after this group's own modifiers and have no recorded count, so
        // they get 0 and reach every shape.
        List<LottieModifier> allModifiers = combineModifiers(modifiers, externalModifiers);
        for (int i = 0; i < allModifiers.size(); i++) {
            currentShapes = applyToShapesBefore(allModifiers.get(i), currentShapes,
                    i < modifierShapesAfter.size() ? modifierShapesAfter.get(i) : 0, frame, context);
        }

        for (int i = 0; i < styles.size(); i++) {
            // Example: items [styleA, path1, styleB, path2] give styles [styleB, styleA] with
            // counts [1, 2], so with two shapes styleB reaches path1 and styleA reaches none.
            // Math.max covers modifiers that leave fewer shapes than the count.
            int reached = Math.max(0, currentShapes.size() - styleShapesAfter.get(i));
            styles.get(i).apply(graphicsCopy, currentShapes.subList(0, reached), frame, alpha, context);
        }

        graphicsCopy.dispose();
    }

    /**
     * Builds the same shape list as the render walk but ignores styles, then maps every shape
     * through this group's transform and multiplies its alpha by the group alpha. An empty list is
     * returned as is, and no matrix is computed for it.
     */
    List<LottieShape> getShapes(double frame, float parentAlpha, LottieRenderContext context, List<LottieModifier> externalModifiers) {
        // Includes parentAlpha. Callers that apply their own opacity afterwards pass 1f, so it
        // is not counted twice.
        float alpha = parentAlpha * transform.getOpacityAtFrame(frame);
        List<LottieShape> currentShapes = new ArrayList<>();
        List<LottieModifier> modifiers = new ArrayList<>();
        List<Integer> modifierShapesAfter = new ArrayList<>();
        for (int i = items.size() - 1; i >= 0; i--) {
            LottieItem item = items.get(i);
            if (item instanceof LottieGroup group) {
                List<LottieShape> groupShapes = group.getShapes(frame, 1f, context, List.of());
                if (!groupShapes.isEmpty()) {
                    currentShapes.addAll(0, groupShapes);
                }
            } else if (item instanceof LottiePathProvider provider) {
                Shape shape = provider.getShape(frame, context);
                if (shape != null) {
                    String name = provider.getName();
                    if (context.isShapeEnabled(name)) {
                        currentShapes.addFirst(new LottieShape(shape, 1f, context.getShapeTint(name)));
                    }
                }
            } else if (item instanceof LottieModifier modifier) {
                modifiers.addFirst(modifier);
                modifierShapesAfter.addFirst(currentShapes.size());
            }
        }

        List<LottieModifier> allModifiers = combineModifiers(modifiers, externalModifiers);
        for (int i = 0; i < allModifiers.size(); i++) {
            currentShapes = applyToShapesBefore(allModifiers.get(i), currentShapes,
                    i < modifierShapesAfter.size() ? modifierShapesAfter.get(i) : 0, frame, context);
        }

        if (currentShapes.isEmpty()) {
            return currentShapes;
        }

        AffineTransform transformMatrix = new AffineTransform();
        transform.applyTransform(transformMatrix, frame);
        List<LottieShape> transformed = new ArrayList<>(currentShapes.size());
        for (LottieShape shape : currentShapes) {
            // The returned shapes are in the parent's coordinates, so the parent can paint them
            // with its own graphics.
            Shape transformedShape = PathUtils.transformShape(shape.shape(), transformMatrix);
            transformed.add(new LottieShape(transformedShape, shape.alpha() * alpha, shape.tint()));
        }
        return transformed;
    }

    /**
     * Applies the modifier to the shapes listed before it. The last shapesAfter shapes were listed
     * after it and pass through unchanged. This group's modifiers run in item order, the first one
     * listed reaching the fewest shapes, so each one's untouched end is still in place.
     */
    private static List<LottieShape> applyToShapesBefore(LottieModifier modifier, List<LottieShape> shapes,
                                                         int shapesAfter, double frame, LottieRenderContext context) {
        // Example: with five shapes and shapesAfter 2, the modifier gets the first three and the
        // last two are appended unchanged; the modifier may return a different number of shapes.
        int reached = shapes.size() - shapesAfter;
        List<LottieShape> result = new ArrayList<>(modifier.apply(shapes.subList(0, reached), frame, context));
        result.addAll(shapes.subList(reached, shapes.size()));
        return result;
    }

    /**
     * Returns one of the given lists itself, not a copy, when the other list is empty; otherwise
     * this group's modifiers come first in the result.
     */
    private List<LottieModifier> combineModifiers(List<LottieModifier> modifiers, List<LottieModifier> externalModifiers) {
        if (externalModifiers.isEmpty()) {
            return modifiers;
        }
        if (modifiers.isEmpty()) {
            return externalModifiers;
        }
        List<LottieModifier> combined = new ArrayList<>(modifiers.size() + externalModifiers.size());
        combined.addAll(modifiers);
        combined.addAll(externalModifiers);
        return combined;
    }

    /**
     * Adds path names depth-first in item order, skipping null or blank names and keeping
     * duplicates.
     */
    void collectShapeNames(List<String> out) {
        for (LottieItem item : items) {
            if (item instanceof LottieGroup group) {
                group.collectShapeNames(out);
            } else if (item instanceof LottiePathProvider provider) {
                String name = provider.getName();
                if (name != null && !name.isBlank()) {
                    out.add(name);
                }
            }
        }
    }
}
