/*
 * Tunes a receive-batch flush delay, in microseconds, that always stays within a configured
 * minimum and maximum. The caller reports each completed flush through recordFlush, giving the
 * frame count, the bytes used, the capacity, the gap before the first frame and the flush reason.
 * Each report first updates two sticky modes, burst hold and latency, and then applies ordered
 * rules that double the delay, trim it, or hold it at a floor. The query methods read the current
 * delay and modes set by earlier reports to decide on an immediate latency flush or a one-off
 * extra wait for small timed-out batches.
 */
package io.miviVia.networking;

/**
 * Adjusts the receive-batch flush delay between a configured lower and upper bound.
 * <p>
 *     The controller increases the delay after repeated quick restarts of underfilled
 *     timeout flushes, decreases it after single-frame flushes, idle timeout flushes
 *     and very full flushes, and holds it at a floor during sustained bursts.
 * </p>
 */
final class AdaptiveBatchFlushDelayController {

    /**
     * Groups every threshold that the flush rules read: frame and byte counts, gaps in
     * microseconds, fill ratios and streak lengths.
     */
    record TuningProfile(long underfilledFrameThreshold,
                         long underfilledBytesThreshold,
                         long quickRestartMinGapMicros,
                         long quickRestartMaxGapMicros,
                         long quickRestartDelayMultiplier,
                         long largeFlushFrameThreshold,
                         long largeFlushBytesThreshold,
                         long burstHoldDelayFloorMicros,
                         long burstHoldExitQuietGapMicros,
                         int burstHoldExitSingletonFlushes,
                         double mediumTimedOutFillRatioThreshold,
                         double veryFullFillRatioThreshold,
                         long veryLargeFrameThreshold,
                         int smallFrameThresholdBytes,
                         long latencyModeDelayFloorMicros,
                         double latencyModeEnterSmallRatio,
                         double latencyModeExitSmallRatio,
                         long latencyModeEnterMaxFrames,
                         long latencyModeExitMinFrames,
                         long smallTimeoutSecondChanceMicros,
                         long smallTimeoutSecondChanceMaxFrames) {

        /**
         * Normalizes inputs so the rules never see degenerate values: counts and gaps become at
         * least 1, ratios are clamped to 0.05–0.99, and the small-frame size becomes at least 16
         * bytes. The two second-chance fields may be 0, which switches that feature off. The
         * maximum quick-restart gap is raised to the minimum because recordFlush passes both to
         * Math.clamp, which throws when its lower bound exceeds its upper bound.
         */
        TuningProfile {
            underfilledFrameThreshold = Math.max(1, underfilledFrameThreshold);
            underfilledBytesThreshold = Math.max(1, underfilledBytesThreshold);
            quickRestartMinGapMicros = Math.max(1, quickRestartMinGapMicros);
            quickRestartMaxGapMicros = Math.max(quickRestartMinGapMicros, quickRestartMaxGapMicros);
            quickRestartDelayMultiplier = Math.max(1, quickRestartDelayMultiplier);
            largeFlushFrameThreshold = Math.max(1, largeFlushFrameThreshold);
            largeFlushBytesThreshold = Math.max(1, largeFlushBytesThreshold);
            burstHoldDelayFloorMicros = Math.max(1, burstHoldDelayFloorMicros);
            burstHoldExitQuietGapMicros = Math.max(1, burstHoldExitQuietGapMicros);
            burstHoldExitSingletonFlushes = Math.max(1, burstHoldExitSingletonFlushes);
            mediumTimedOutFillRatioThreshold = Math.clamp(mediumTimedOutFillRatioThreshold, 0.05, 0.99);
            veryFullFillRatioThreshold = Math.clamp(veryFullFillRatioThreshold, 0.05, 0.99);
            veryLargeFrameThreshold = Math.max(1, veryLargeFrameThreshold);
            smallFrameThresholdBytes = Math.max(16, smallFrameThresholdBytes);
            latencyModeDelayFloorMicros = Math.max(1, latencyModeDelayFloorMicros);
            latencyModeEnterSmallRatio = Math.clamp(latencyModeEnterSmallRatio, 0.05, 0.99);
            latencyModeExitSmallRatio = Math.clamp(latencyModeExitSmallRatio, 0.05, 0.99);
            latencyModeEnterMaxFrames = Math.max(1, latencyModeEnterMaxFrames);
            latencyModeExitMinFrames = Math.max(1, latencyModeExitMinFrames);
            smallTimeoutSecondChanceMicros = Math.max(0, smallTimeoutSecondChanceMicros);
            smallTimeoutSecondChanceMaxFrames = Math.max(0, smallTimeoutSecondChanceMaxFrames);
        }

        /**
         * Uses a 24-frame or 48 KiB underfilled threshold and a quick-restart window of 2–35 ms at
         * three times the current delay.
         */
        static TuningProfile defaultProfile() {
            return new TuningProfile(
                    24,
                    48L * 1024,
                    2_000,
                    35_000,
                    3,
                    24,
                    32L * 1024,
                    2_000,
                    40_000,
                    6,
                    0.80,
                    0.90,
                    64,
                    192,
                    750,
                    0.75,
                    0.45,
                    8,
                    20,
                    600,
                    4
            );
        }

        /**
         * Entering latency mode needs a small-frame ratio of at least 0.99 with at most one frame,
         * so only two consecutive all-small single-frame flushes qualify. Both second-chance
         * values are 0, so shouldApplySmallTimeoutSecondChance always returns false with this
         * profile.
         */
        static TuningProfile previousTraceTunedProfile() {
            return new TuningProfile(
                    12,
                    16L * 1024,
                    1_000,
                    25_000,
                    2,
                    20,
                    20L * 1024,
                    1_000,
                    60_000,
                    6,
                    0.75,
                    0.86,
                    48,
                    192,
                    750,
                    0.99,
                    0.45,
                    1,
                    20,
                    0,
                    0
            );
        }

        /**
         * Lowers the burst-hold floor to 750 µs and needs only five singleton flushes to leave
         * burst hold. Latency mode can be entered with flushes of up to 12 frames that are at
         * least 65% small.
         */
        static TuningProfile traceTunedProfile() {
            return new TuningProfile(
                    16,
                    16L * 1024,
                    1_000,
                    45_000,
                    2,
                    16,
                    20L * 1024,
                    750,
                    60_000,
                    5,
                    0.72,
                    0.90,
                    48,
                    192,
                    750,
                    0.65,
                    0.45,
                    12,
                    20,
                    600,
                    4
            );
        }
    }

    /**
     * The controller only tests for timeout; capacity and postponement take the same path through
     * the rules.
     */
    enum FlushReason {
        timeout,
        capacity,
        postponement
    }

    /**
     * Derived on demand from the two mode flags rather than stored.
     */
    enum QueueMode {
        latency,
        bulk,
        normal
    }

    /**
     * Raised to at least 1 in the constructor.
     */
    private final long minDelayMicros;

    /**
     * Raised to at least minDelayMicros, so clamp always has a valid range.
     */
    private final long maxDelayMicros;

    private final TuningProfile tuningProfile;

    /**
     * Every write goes through clamp, or takes the larger of two clamped values, so this stays
     * within [minDelayMicros, maxDelayMicros].
     */
    private long currentDelayMicros;

    /**
     * Counts timed-out flushes in a row that were both underfilled and quick restarts; it is reset
     * once it has triggered an increase.
     */
    private int consecutiveQuickRestartUnderfilledFlushes;

    /**
     * Consecutive large flushes; two in a row turn on burst hold.
     */
    private int consecutiveLargeFlushes;

    /**
     * Consecutive single-frame flushes; enough of them end burst hold.
     */
    private int consecutiveSingletonFlushes;

    /**
     * Consecutive latency entry candidates while latency mode is off.
     */
    private int latencyModeEnterStreak;

    /**
     * Consecutive latency exit candidates while latency mode is on.
     */
    private int latencyModeExitStreak;

    private boolean burstHoldMode;

    private boolean latencyMode;

    AdaptiveBatchFlushDelayController(long initialDelayMicros,
                                      long minDelayMicros,
                                      long maxDelayMicros) {
        // Uses the default tuning profile.
        this(initialDelayMicros, minDelayMicros, maxDelayMicros, TuningProfile.defaultProfile());
    }

    AdaptiveBatchFlushDelayController(long initialDelayMicros,
                                      long minDelayMicros,
                                      long maxDelayMicros,
                                      TuningProfile tuningProfile) {
        this.minDelayMicros = Math.max(1, minDelayMicros);
        this.maxDelayMicros = Math.max(this.minDelayMicros, maxDelayMicros);
        // A null profile falls back to the default.
        this.tuningProfile = tuningProfile != null ? tuningProfile : TuningProfile.defaultProfile();
        // For example, an initial 0 with a minimum of 500 starts at 500.
        this.currentDelayMicros = clamp(initialDelayMicros);
    }

    long getCurrentDelayMicros() {
        return currentDelayMicros;
    }

    long getSmallTimeoutSecondChanceMicros() {
        return tuningProfile.smallTimeoutSecondChanceMicros();
    }

    /**
     * The threshold is inclusive; under the default profile a 192-byte frame counts as small.
     */
    boolean isSmallFrame(int frameBytes) {
        return frameBytes <= tuningProfile.smallFrameThresholdBytes();
    }

    /**
     * A gap of 100 ms or more flushes immediately in any mode. Shorter gaps qualify only in
     * latency mode, and then only when the frame is small and the gap is well beyond the current
     * delay. A non-positive size or a negative gap never qualifies.
     */
    boolean shouldUseLatencyFastPath(int frameBytes, long gapBeforeFirstFrameMicros) {
        if (frameBytes <= 0 || gapBeforeFirstFrameMicros < 0) {
            return false;
        }
        if (gapBeforeFirstFrameMicros >= 100_000) {
            return true;
        }
        if (!latencyMode) {
            return false;
        }
        // Latency-fast-path is only an optimization for clearly small latency traffic.
        // When latency mode is active but the next frame is too large, rely on the
        // controller's dynamic gap logic instead of flushing immediately.
        int latencyFastPathFrameThresholdBytes = Math.max(tuningProfile.smallFrameThresholdBytes() * 3, 384);
        // With a 192-byte threshold, frames of up to 576 bytes qualify; a 750 µs delay gives
        // 4,500, which is raised to a 6,000 µs quiet gap, and a 2,000 µs delay gives 12,000.
        long latencyFastPathQuietGapMicros = Math.max(currentDelayMicros * 6, 6_000);
        return frameBytes <= latencyFastPathFrameThresholdBytes &&
                gapBeforeFirstFrameMicros >= latencyFastPathQuietGapMicros;
    }

    String getCurrentModeTag() {
        return switch (getCurrentMode()) {
            case latency -> "latency";
            case bulk -> "bulk";
            case normal -> "normal";
        };
    }

    /**
     * Passes a gap of 0, which always falls within the gap limit.
     */
    boolean shouldApplySmallTimeoutSecondChance(FlushReason flushReason,
                                                long frameCount,
                                                boolean secondChanceUsedForCurrentBatch,
                                                boolean secondChancePending) {
        return shouldApplySmallTimeoutSecondChance(flushReason, frameCount, secondChanceUsedForCurrentBatch, secondChancePending, 0);
    }

    boolean shouldApplySmallTimeoutSecondChance(FlushReason flushReason,
                                                long frameCount,
                                                boolean secondChanceUsedForCurrentBatch,
                                                boolean secondChancePending,
                                                long gapBeforeFirstFrameMicros) {
        // An average of 0.0 and a ratio of 1.0 make the traffic count as small, so only the frame
        // count and the gap decide.
        return shouldApplySmallTimeoutSecondChance(flushReason,
                frameCount,
                secondChanceUsedForCurrentBatch,
                secondChancePending,
                gapBeforeFirstFrameMicros,
                0.0,
                1.0);
    }

    boolean shouldApplySmallTimeoutSecondChance(FlushReason flushReason,
                                                long frameCount,
                                                boolean secondChanceUsedForCurrentBatch,
                                                boolean secondChancePending,
                                                long gapBeforeFirstFrameMicros,
                                                double averageFrameBytes,
                                                double smallFrameRatio) {
        if (!FlushReason.timeout.equals(flushReason)) {
            return false;
        }
        // At most one second chance per batch, and none while one is still pending.
        if (secondChanceUsedForCurrentBatch || secondChancePending) {
            return false;
        }
        // A zero duration or frame limit disables the feature.
        if (tuningProfile.smallTimeoutSecondChanceMicros() <= 0
                || tuningProfile.smallTimeoutSecondChanceMaxFrames() <= 0) {
            return false;
        }

        double clampedSmallFrameRatio = Math.clamp(smallFrameRatio, 0.0, 1.0);
        // The bound is twice the small-frame size but never below 384 bytes; with the 192-byte
        // default it is exactly 384.
        double smallTrafficAverageBytesUpperBound = Math.max(tuningProfile.smallFrameThresholdBytes() * 2.0, 384.0);
        boolean smallTraffic = clampedSmallFrameRatio >= 0.50 || averageFrameBytes <= smallTrafficAverageBytesUpperBound;
        if (!smallTraffic) {
            return false;
        }

        // Only grant the one-off second chance when the next frame still looks close
        // enough to the observed flush cadence. This favors true small-message bursts
        // over genuinely idle low-rate traffic.
        long secondChanceGapLimit = Math.clamp(currentDelayMicros * 2, 1_000L, 8_000L);
        // The gap limit is twice the current delay clamped to 1–8 ms, so 750 µs gives 1,500 and
        // 300 µs gives 1,000. A negative gap, meaning none was measured, never qualifies.
        return frameCount > 0 &&
                frameCount <= tuningProfile.smallTimeoutSecondChanceMaxFrames() &&
                gapBeforeFirstFrameMicros >= 0 &&
                gapBeforeFirstFrameMicros <= secondChanceGapLimit;
    }

    /**
     * Infers an all-or-nothing small-frame ratio from the average frame size: 4 frames in 600
     * bytes average 150, which is at most 192, so the ratio is 1.0. An empty flush gives an
     * average of 0 and is then ignored by the main overload.
     */
    void recordFlush(long frameCount,
                     long actualCapacity,
                     long maximumCapacity,
                     long gapBeforeFirstFrameMicros,
                     FlushReason flushReason) {
        double averageFrameBytes = frameCount <= 0 ? 0.0 : ((double) actualCapacity / (double) frameCount);
        double inferredSmallFrameRatio = averageFrameBytes <= tuningProfile.smallFrameThresholdBytes() ? 1.0 : 0.0;
        recordFlush(frameCount, actualCapacity, maximumCapacity, gapBeforeFirstFrameMicros, flushReason, averageFrameBytes, inferredSmallFrameRatio);
    }

    void recordFlush(long frameCount,
                     long actualCapacity,
                     long maximumCapacity,
                     long gapBeforeFirstFrameMicros,
                     FlushReason flushReason,
                     double averageFrameBytes,
                     double smallFrameRatio) {
        // Empty flushes change neither the delay nor any mode or streak.
        if (frameCount <= 0) {
            return;
        }

        // Modes are updated first, so every rule below sees the mode that includes this flush.
        updateBurstMode(frameCount, actualCapacity, gapBeforeFirstFrameMicros);
        updateLatencyMode(frameCount, smallFrameRatio);
        // Guards the fill-ratio division against a zero or negative capacity.
        long safeMaxCapacity = Math.max(1, maximumCapacity);
        double fillRatio = Math.clamp((double) actualCapacity / (double) safeMaxCapacity, 0.0, 1.0);
        // With the default profile, a 1,000 µs delay gives 3,000, which is within the 2,000–35,000
        // window; 500 µs gives 1,500, which is raised to 2,000.
        long quickRestartThreshold = Math.clamp(
                currentDelayMicros * tuningProfile.quickRestartDelayMultiplier(),
                tuningProfile.quickRestartMinGapMicros(),
                tuningProfile.quickRestartMaxGapMicros());
        // A negative gap is treated as unknown and never counts as a quick restart.
        boolean quickRestart = gapBeforeFirstFrameMicros >= 0 && gapBeforeFirstFrameMicros <= quickRestartThreshold;
        // Either too few frames or too few bytes is enough to count as underfilled.
        boolean underfilled = frameCount < tuningProfile.underfilledFrameThreshold() ||
                actualCapacity < tuningProfile.underfilledBytesThreshold();

        // A single-frame flush always shrinks the delay and ends any quick-restart streak. At 900
        // µs the aggressive path cuts by 300 to 600, and the moderate path cuts by 112 to 788.
        if (frameCount == 1) {
            consecutiveQuickRestartUnderfilledFlushes = 0;
            if (gapBeforeFirstFrameMicros > currentDelayMicros) {
                decreaseAggressively();
            } else {
                decreaseModerately();
            }
            // In latency mode, a second cut pushes the delay toward the latency floor.
            if (latencyMode && currentDelayMicros > tuningProfile.latencyModeDelayFloorMicros()) {
                decreaseAggressively();
            }
            return;
        }

        // An underfilled timeout that was not followed by a quick restart means traffic went idle,
        // so waiting longer did not help.
        if (FlushReason.timeout.equals(flushReason) && underfilled && !quickRestart) {
            consecutiveQuickRestartUnderfilledFlushes = 0;
            // The cut is larger when the gap was at least twice the delay.
            if (gapBeforeFirstFrameMicros >= Math.max(1, currentDelayMicros * 2)) {
                decreaseAggressively();
            } else {
                decreaseModerately();
            }
            // Burst hold restores its floor after the cut; the floor is itself clamped to the
            // controller's range.
            if (burstHoldMode && !latencyMode) {
                currentDelayMicros = Math.max(currentDelayMicros, clamp(tuningProfile.burstHoldDelayFloorMicros()));
            }
            if (latencyMode && currentDelayMicros > tuningProfile.latencyModeDelayFloorMicros()) {
                decreaseAggressively();
            }
            return;
        }

        if (FlushReason.timeout.equals(flushReason) && quickRestart && underfilled) {
            consecutiveQuickRestartUnderfilledFlushes++;
        } else {
            consecutiveQuickRestartUnderfilledFlushes = 0;
        }

        // Two qualifying flushes in a row double the delay, for example 1,000 to 2,000, capped at
        // the maximum. The early return skips every decrease rule for this flush.
        if (consecutiveQuickRestartUnderfilledFlushes >= 2) {
            increase();
            consecutiveQuickRestartUnderfilledFlushes = 0;
            return;
        }

        // A timed-out flush that was adequately filled but still below the medium fill ratio gets
        // a mild trim.
        if (FlushReason.timeout.equals(flushReason) &&
                !underfilled &&
                fillRatio < tuningProfile.mediumTimedOutFillRatioThreshold() &&
                currentDelayMicros > minDelayMicros) {
            decreaseModerately();
        }

        // This can stack with the previous trim in the same call, so a single flush may reduce the
        // delay twice.
        if (fillRatio > tuningProfile.veryFullFillRatioThreshold() ||
                frameCount >= tuningProfile.veryLargeFrameThreshold()) {
            decreaseModerately();
        }

        // Small timed-out traffic in latency mode is cut hard, but only while above the latency
        // floor; any other flush in latency mode gets a moderate trim.
        if (latencyMode) {
            if (FlushReason.timeout.equals(flushReason) &&
                    (smallFrameRatio >= tuningProfile.latencyModeEnterSmallRatio() ||
                            averageFrameBytes <= tuningProfile.smallFrameThresholdBytes() * 2.0)) {
                if (currentDelayMicros > tuningProfile.latencyModeDelayFloorMicros()) {
                    decreaseAggressively();
                }
            } else {
                decreaseModerately();
            }
        }

        if (burstHoldMode && !latencyMode) {
            // While in burst hold mode (and not in latency mode), keep the delay at
            // least at the burst hold floor.
            currentDelayMicros = Math.max(currentDelayMicros, clamp(tuningProfile.burstHoldDelayFloorMicros()));
        }
    }

    /**
     * Doubling a value above Long.MAX_VALUE >> 1 would overflow, so such values jump straight to
     * the maximum.
     */
    private void increase() {
        if (currentDelayMicros > (Long.MAX_VALUE >> 1)) {
            currentDelayMicros = maxDelayMicros;
            return;
        }
        currentDelayMicros = clamp(currentDelayMicros * 2);
    }

    /**
     * Cuts by an eighth but at least 50 µs: 2,000 becomes 1,750, and 200 becomes 150, never going
     * below the minimum.
     */
    private void decreaseModerately() {
        long decrement = Math.max(50, currentDelayMicros / 8);
        currentDelayMicros = clamp(currentDelayMicros - decrement);
    }

    /**
     * Cuts by a third but at least 100 µs: 2,000 becomes 1,334.
     */
    private void decreaseAggressively() {
        long decrement = Math.max(100, currentDelayMicros / 3);
        currentDelayMicros = clamp(currentDelayMicros - decrement);
    }

    private long clamp(long delayMicros) {
        return Math.clamp(delayMicros, minDelayMicros, maxDelayMicros);
    }

    /**
     * Latency mode takes precedence when both flags are set.
     */
    private QueueMode getCurrentMode() {
        if (latencyMode) {
            return QueueMode.latency;
        }
        if (burstHoldMode) {
            return QueueMode.bulk;
        }
        return QueueMode.normal;
    }

    /**
     * Uses hysteresis: two consecutive entry candidates turn the mode on, and three consecutive
     * exit candidates turn it off. Any non-candidate resets the relevant streak. With the default
     * profile, entry needs a ratio of at least 0.75 with at most 8 frames, and exit needs a ratio
     * of at most 0.45 or at least 20 frames.
     */
    private void updateLatencyMode(long frameCount, double smallFrameRatio) {
        double clampedSmallRatio = Math.clamp(smallFrameRatio, 0.0, 1.0);
        boolean enterCandidate = clampedSmallRatio >= tuningProfile.latencyModeEnterSmallRatio() &&
                frameCount <= tuningProfile.latencyModeEnterMaxFrames();
        boolean exitCandidate = clampedSmallRatio <= tuningProfile.latencyModeExitSmallRatio() ||
                frameCount >= tuningProfile.latencyModeExitMinFrames();

        if (!latencyMode) {
            if (enterCandidate) {
                latencyModeEnterStreak++;
                if (latencyModeEnterStreak >= 2) {
                    latencyMode = true;
                    latencyModeExitStreak = 0;
                }
            } else {
                latencyModeEnterStreak = 0;
            }
            return;
        }

        if (exitCandidate) {
            latencyModeExitStreak++;
            if (latencyModeExitStreak >= 3) {
                latencyMode = false;
                latencyModeEnterStreak = 0;
            }
        } else {
            latencyModeExitStreak = 0;
        }
    }

    /**
     * Burst hold starts after two consecutive large flushes and ends on a quiet gap or a run of
     * singleton flushes. The exit check runs after the entry check, so a second large flush
     * arriving after a long gap turns the mode on and off in the same call.
     */
    private void updateBurstMode(long frameCount, long actualCapacity, long gapBeforeFirstFrameMicros) {
        boolean largeFlush = frameCount >= tuningProfile.largeFlushFrameThreshold() ||
                actualCapacity >= tuningProfile.largeFlushBytesThreshold();
        if (largeFlush) {
            consecutiveLargeFlushes++;
        } else {
            consecutiveLargeFlushes = 0;
        }

        if (frameCount == 1) {
            consecutiveSingletonFlushes++;
        } else {
            consecutiveSingletonFlushes = 0;
        }

        if (!burstHoldMode && consecutiveLargeFlushes >= 2) {
            burstHoldMode = true;
        }

        if (burstHoldMode && (gapBeforeFirstFrameMicros >= tuningProfile.burstHoldExitQuietGapMicros() ||
                consecutiveSingletonFlushes >= tuningProfile.burstHoldExitSingletonFlushes())) {
            burstHoldMode = false;
            // Resetting the streak means re-entering burst hold needs two new large flushes.
            consecutiveLargeFlushes = 0;
        }
    }
}
