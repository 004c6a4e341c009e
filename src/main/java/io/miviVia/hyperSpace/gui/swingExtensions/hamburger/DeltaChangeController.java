package io.miviVia.hyperSpace.gui.swingExtensions.hamburger;

import javax.swing.Timer;

/**
 * Animates a value between 0 (closed) and 1 (open) in fixed steps on the Swing timer; subclasses
 * lay out on each step and clean up once a decrement reaches 0.
 */
public abstract class DeltaChangeController {
    private final float step;
    private final Timer timer;
    /**
     * Starts at 0, the closed end.
     */
    private float delta;
    private boolean incrementing;

    protected DeltaChangeController(float step) {
        this.step = step;
        // This is a Swing timer, so ticks run on the event thread. With the 10 ms delay and step
        // 0.1, a full open takes about 10 ticks, or roughly 100 ms.
        timer = new Timer(10, e -> tick());
    }

    public float getDelta() {
        return delta;
    }

    public void setTimerDelay(int delay) {
        timer.setDelay(delay);
    }

    /**
     * Starts moving towards 1, reversing a decrement that is still running.
     */
    public void increment() {
        incrementing = true;
        timer.start();
    }

    /**
     * Starts moving towards 0, reversing an increment that is still running.
     */
    public void decrement() {
        incrementing = false;
        timer.start();
    }

    private void tick() {
        // Clamped so the last tick lands exactly on 0 or 1 even when the step does not divide 1.
        // For example, step 0.3 gives 0.3, 0.6, 0.9 and then 1.0.
        delta = incrementing ? Math.min(1f, delta + step) : Math.max(0f, delta - step);
        step();
        // Started at an end already, one tick still runs step() before the timer stops.
        // decrementComplete fires only after a decrement.
        if (incrementing ? delta >= 1f : delta <= 0f) {
            timer.stop();
            if (!incrementing) decrementComplete();
        }
    }

    /**
     * Called on the event thread after every change of the delta.
     */
    public void step() {
    }

    /**
     * Called on the event thread once a decrement has reached 0.
     */
    public void decrementComplete() {
    }
}
