/*
 * Maps linear progress x in [0, 1] to eased progress along a cubic Bezier whose ends are fixed at
 * (0, 0) and (1, 1) and whose control points are the out and in tangents. ease finds the curve
 * parameter t where x(t) equals the input, by Newton steps and then bisection, and returns y(t).
 */
package io.miviVia.hyperSpace.gui.lottie;

final class LottieEasing {
    private static final double EPSILON = 1e-5;

    private LottieEasing() {
    }

    static double ease(double x, double outX, double outY, double inX, double inY) {
        if (x <= 0.0) {
            return 0.0;
        }
        if (x >= 1.0) {
            return 1.0;
        }
        if (isLinear(outX, outY, inX, inY)) {
            return x;
        }
        // Solve the curve's x(t) = x with Newton's method, falling back to bisection.
        double t = x;
        // With control x values 0.42 and 0.58 and input 0.5, t = 0.5 gives 0.1575 + 0.2175 + 0.125
        // = 0.5, so it returns y(0.5), which is 0.5 when outY is 0 and inY is 1.
        for (int i = 0; i < 8; i++) {
            double estimate = cubicBezier(t, outX, inX);
            double error = estimate - x;
            if (Math.abs(error) < EPSILON) {
                return cubicBezier(t, outY, inY);
            }
            double derivative = cubicBezierDerivative(t, outX, inX);
            if (Math.abs(derivative) < EPSILON) {
                break;
            }
            t -= error / derivative;
            t = clamp01(t);
        }
        // Reached when the slope is too flat or eight Newton steps miss the tolerance; the halving
        // assumes x(t) rises with t.
        double lower = 0.0;
        double upper = 1.0;
        for (int i = 0; i < 10; i++) {
            double estimate = cubicBezier(t, outX, inX);
            if (estimate > x) {
                upper = t;
            } else {
                lower = t;
            }
            t = (lower + upper) / 2.0;
        }
        return cubicBezier(t, outY, inY);
    }

    private static boolean isLinear(double outX, double outY, double inX, double inY) {
        return outX == 0.0 && outY == 0.0 && inX == 1.0 && inY == 1.0;
    }

    private static double cubicBezier(double t, double controlPoint1, double controlPoint2) {
        double inverseT = 1.0 - t;
        return (3.0 * inverseT * inverseT * t * controlPoint1)
                + (3.0 * inverseT * t * t * controlPoint2)
                + (t * t * t);
    }

    private static double cubicBezierDerivative(double t, double controlPoint1, double controlPoint2) {
        double inverseT = 1.0 - t;
        return 3.0 * inverseT * inverseT * controlPoint1
                + 6.0 * inverseT * t * (controlPoint2 - controlPoint1)
                + 3.0 * t * t * (1.0 - controlPoint2);
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
