/*
 * Feeds small inline Lottie JSON documents to LottieParser and checks two things: the size and
 * out-point the composition reports, including trimming of idle time after the last movement, and
 * the pixels that render draws for the first frame. The rendering tests share renderFirstFrame,
 * which draws into a transparent 100x100 ARGB image, so any pixel left unpainted reads back as 0.
 * The expected colours follow from where each rectangle lies in that image.
 */
package io.miviVia.hyperSpace.gui.lottie;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class LottieParserTest {
    /** A 100x100, 30 fps, one-second animation: one shape layer with a red 40x40 rectangle in the middle. */
    private static final String RED_SQUARE = """
            {"v":"5.7.0","fr":30,"ip":0,"op":30,"w":100,"h":100,"layers":[
              {"ty":4,"ind":1,"ip":0,"op":30,"st":0,
               "ks":{"o":{"a":0,"k":100},"r":{"a":0,"k":0},"p":{"a":0,"k":[50,50]},"a":{"a":0,"k":[0,0]},"s":{"a":0,"k":[100,100]}},
               "shapes":[{"ty":"gr","it":[
                 {"ty":"rc","p":{"a":0,"k":[0,0]},"s":{"a":0,"k":[40,40]},"r":{"a":0,"k":0}},
                 {"ty":"fl","c":{"a":0,"k":[1,0,0,1]},"o":{"a":0,"k":100}},
                 {"ty":"tr","p":{"a":0,"k":[0,0]},"a":{"a":0,"k":[0,0]},"s":{"a":0,"k":[100,100]},"r":{"a":0,"k":0},"o":{"a":0,"k":100}}]}]}]}
            """;

    @Test
    void parsesAndRendersOneFrame() {
        LottieComposition composition = LottieParser.parse(RED_SQUARE);
        // A static layer leaves the out-point at the document's op of 30.
        assertEquals(100, composition.getWidth());
        assertEquals(30.0, composition.getOutPoint());

        BufferedImage image = renderFirstFrame(composition);
        // Layer position 50,50 with anchor 0,0 centres the 40x40 rectangle, so it spans about 30
        // to 70 on each axis: the centre is red, while the corner at 5,5 stays fully transparent.
        assertEquals(Color.RED.getRGB(), image.getRGB(50, 50));
        assertEquals(0, image.getRGB(5, 5));
    }

    @Test
    void idleTailIsTrimmedToTheEndOfTheLastMove() {
        // The ball moves 60 -> 340 -> 60 over frames 0-60, then rests until 90.
        LottieComposition composition = LottieParser.parse("""
                {"fr":30,"ip":0,"op":90,"w":400,"h":100,"layers":[{"ty":4,"ip":0,"op":90,
                 "ks":{"p":{"a":1,"k":[{"t":0,"s":[60,50]},{"t":30,"s":[340,50]},{"t":60,"s":[60,50]},{"t":90,"s":[60,50]}]}},
                 "shapes":[]}]}
                """);
        // Frames 60 and 90 hold the same position, so the last change ends at 60 and the out-point
        // is cut from 90 to 60.
        assertEquals(60.0, composition.getOutPoint());
    }

    @Test
    void idleTailAfterTheLastKeyframeIsTrimmed() {
        // The same move as above without a keyframe at the out-point: the ball rests from 60 to 90.
        LottieComposition composition = LottieParser.parse("""
                {"fr":30,"ip":0,"op":90,"w":400,"h":100,"layers":[{"ty":4,"ip":0,"op":90,
                 "ks":{"p":{"a":1,"k":[{"t":0,"s":[60,50]},{"t":30,"s":[340,50]},{"t":60,"s":[60,50]}]}},
                 "shapes":[]}]}
                """);
        // After the last keyframe at 60 the value holds, so the span from 60 to op 90 counts as
        // idle too.
        assertEquals(60.0, composition.getOutPoint());
    }

    @Test
    void precompFadeInDoesNotCutTheOutPoint() {
        // Only the fade-in over frames 0-10 is keyframed at the root; the precomp moves until 90.
        LottieComposition composition = LottieParser.parse("""
                {"fr":30,"ip":0,"op":90,"w":400,"h":100,"assets":[{"id":"c","layers":[{"ty":4,"ip":0,"op":90,
                 "ks":{"p":{"a":1,"k":[{"t":0,"s":[60,50]},{"t":90,"s":[340,50]}]}},"shapes":[]}]}],
                 "layers":[{"ty":0,"refId":"c","ip":0,"op":90,"ks":{"o":{"a":1,"k":[{"t":0,"s":[0]},{"t":10,"s":[100]}]}}}]}
                """);
        // The root layer's opacity stops changing at frame 10, but the precomp it refers to moves
        // until 90, so the out-point has to follow the precomp's keyframes and stays at 90.
        assertEquals(90.0, composition.getOutPoint());
    }

    @Test
    void parentGroupOpacityAppliesOnceToNestedShapes() {
        // The red fill sits in the outer group at 50% opacity; the rectangle is in a nested group.
        LottieComposition composition = LottieParser.parse("""
                {"fr":30,"ip":0,"op":30,"w":100,"h":100,"layers":[{"ty":4,"ind":1,"ip":0,"op":30,"st":0,
                 "shapes":[{"ty":"gr","it":[
                   {"ty":"gr","it":[{"ty":"rc","p":{"a":0,"k":[50,50]},"s":{"a":0,"k":[40,40]},"r":{"a":0,"k":0}},{"ty":"tr"}]},
                   {"ty":"fl","c":{"a":0,"k":[1,0,0,1]},"o":{"a":0,"k":100}},
                   {"ty":"tr","o":{"a":0,"k":50}}]}]}]}
                """);
        BufferedImage image = renderFirstFrame(composition);
        // The outer group's 50% opacity scales alpha 255 to 127.5, read as 128 within a tolerance
        // of 1; applying it again at the nested group would give about 64 instead.
        assertEquals(128, image.getRGB(50, 50) >>> 24, 1);
    }

    @Test
    void aFillPaintsOnlyThePathsListedBeforeIt() {
        // The left rectangle comes before the red fill, the right one after it.
        LottieComposition composition = LottieParser.parse("""
                {"fr":30,"ip":0,"op":30,"w":100,"h":100,"layers":[{"ty":4,"ind":1,"ip":0,"op":30,"st":0,
                 "shapes":[{"ty":"gr","it":[
                   {"ty":"rc","p":{"a":0,"k":[25,50]},"s":{"a":0,"k":[20,20]},"r":{"a":0,"k":0}},
                   {"ty":"fl","c":{"a":0,"k":[1,0,0,1]},"o":{"a":0,"k":100}},
                   {"ty":"rc","p":{"a":0,"k":[75,50]},"s":{"a":0,"k":[20,20]},"r":{"a":0,"k":0}},
                   {"ty":"tr"}]}]}]}
                """);
        BufferedImage image = renderFirstFrame(composition);
        // Only the rectangle centred at 25,50 comes before the fill and turns red; the one at
        // 75,50 follows it and keeps its pixel at 0.
        assertEquals(Color.RED.getRGB(), image.getRGB(25, 50));
        assertEquals(0, image.getRGB(75, 50));
    }

    /**
     * Draws the first frame into a new ARGB image whose pixels start at 0, then disposes the
     * graphics context once drawing ends.
     */
    private static BufferedImage renderFirstFrame(LottieComposition composition) {
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        composition.render(g, 0, 1.0);
        g.dispose();
        return image;
    }
}
