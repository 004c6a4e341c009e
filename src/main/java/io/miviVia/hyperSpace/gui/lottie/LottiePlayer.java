/*
 * Drives playback by advancing a fractional frame number on a Swing timer and calling the repaint
 * callback after each change. Each tick turns the real time since the previous tick into frames
 * using the composition's frame rate and the speed factor, so late ticks do not slow the
 * animation. Past the out point the frame either wraps back toward the in point, counting down
 * finite passes, or stops at the out point, or at the in point with auto-rewind. The composition
 * is fetched from the supplier on each call, so a swapped composition applies from the next tick,
 * and a null one pauses playback.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.util.Objects;
import java.util.function.Supplier;

import javax.swing.Timer;

/**
 * Handles frame timing and playback for a Lottie panel.
 */
public final class LottiePlayer {
    private final Runnable repaintCallback;
    private final Supplier<LottieComposition> compositionSupplier;
    private Timer timer;
    private double currentFrame;
    /**
     * Passes still to play in finite mode; unused while looping is true.
     */
    private int loopsRemaining;
    private boolean looping;
    private boolean playing;
    /**
     * When a finite run ends, true parks the frame at the in point and false at the out point;
     * false by default.
     */
    private boolean autoRewindOnComplete;
    /**
     * setSpeed keeps this at 0.1 or more, so playback cannot stand still or run backwards.
     */
    private double speed = 1.0;
    private long lastTickNanos;

    public LottiePlayer(Runnable repaintCallback, Supplier<LottieComposition> compositionSupplier) {
        this.repaintCallback = Objects.requireNonNull(repaintCallback, "repaintCallback");
        this.compositionSupplier = Objects.requireNonNull(compositionSupplier, "compositionSupplier");
    }

    public void play() {
        play(0);
    }

    public void playOnce() {
        play(1);
    }

    /**
     * A loopCount of zero or less loops forever, and a positive value plays that many passes. A
     * frame outside the in and out range, or at the out point, is reset to the in point before starting.
     */
    public void play(int loopCount) {
        LottieComposition composition = compositionSupplier.get();
        if (composition == null) {
            return;
        }
        if (currentFrame < composition.getInPoint() || currentFrame >= composition.getOutPoint()) {
            currentFrame = composition.getInPoint();
        }
        looping = loopCount <= 0;
        loopsRemaining = loopCount;
        startTimer();
    }

    public void setSpeed(double speed) {
        this.speed = Math.max(0.1, speed);
    }

    public void setAutoRewindOnComplete(boolean autoRewindOnComplete) {
        this.autoRewindOnComplete = autoRewindOnComplete;
    }

    public double getSpeed() {
        return speed;
    }

    public void pause() {
        if (timer != null) {
            timer.stop();
        }
        playing = false;
    }

    public void stop() {
        pause();
        rewind();
    }

    public void rewind() {
        LottieComposition composition = compositionSupplier.get();
        currentFrame = composition != null ? composition.getInPoint() : 0;
        repaintCallback.run();
    }

    public double getCurrentFrame() {
        return currentFrame;
    }

    private void startTimer() {
        // The previous timer is stopped first, so repeated play calls do not stack timers.
        if (timer != null) {
            timer.stop();
        }
        // 16 ms gives about 60 ticks a second, and the Swing timer fires on the event thread, so
        // frame updates and painting share that thread.
        int delay = 16;
        // Reset so the first tick measures only the time since starting, not the time spent
        // paused.
        lastTickNanos = System.nanoTime();
        timer = new Timer(delay, event -> onTick());
        timer.start();
        playing = true;
    }

    private void onTick() {
        LottieComposition composition = compositionSupplier.get();
        if (composition == null) {
            pause();
            return;
        }

        long currentTimeNanos = System.nanoTime();
        double deltaSeconds = (currentTimeNanos - lastTickNanos) / 1_000_000_000.0;
        lastTickNanos = currentTimeNanos;
        double frameRate = composition.getFrameRate();
        // Example: a 32 ms gap at 30 fps and speed 1 moves 0.96 frames.
        currentFrame += deltaSeconds * frameRate * speed;

        double inPoint = composition.getInPoint();
        double outPoint = composition.getOutPoint();
        double range = outPoint - inPoint;
        // The wrap below divides by the range, so a zero or negative range parks playback at the
        // in point and stops it.
        if (range <= 0) {
            currentFrame = inPoint;
            pause();
            repaintCallback.run();
            return;
        }

        // The test is strictly greater, so a frame exactly at the out point is held until it
        // passes it.
        if (currentFrame > outPoint) {
            if (!looping && loopsRemaining <= 1) {
                pause();
                currentFrame = autoRewindOnComplete ? inPoint : outPoint;
            } else {
                // Example: an in point of 0, an out point of 60, three passes left and frame 61
                // give loopsPassed 1, which leaves two passes and wraps to frame 1.
                int loopsPassed = (int) Math.floor((currentFrame - inPoint) / range);
                if (!looping) {
                    // A tick gap long enough to cover all the remaining passes ends playback at
                    // once.
                    if (loopsPassed >= loopsRemaining) {
                        loopsRemaining = 0;
                        currentFrame = autoRewindOnComplete ? inPoint : outPoint;
                        pause();
                        repaintCallback.run();
                        return;
                    }
                    loopsRemaining -= loopsPassed;
                }
                currentFrame = inPoint + ((currentFrame - inPoint) % range);
            }
        }

        repaintCallback.run();
    }

    public boolean isPlaying() {
        return playing;
    }

}
