package com.garmedor.structure.internal;

/**
 * Tuning for {@link com.garmedor.structure.IStructDeltaModelImpl} bulk child-update publishes
 * during long-running folder compares.
 */
public final class BulkPublishGate
{
    /** Minimum interval between safe-trigger publishes (initial value; adapted by flush cost). */
    public static final long MIN_INTERVAL_NS = 200_000_000L; // 200ms

    /** Upper bound on the adaptive publish interval. */
    public static final long MAX_INTERVAL_NS = 5_000_000_000L; // 5s

    /** Sentinel for {@code lastPublishTime} meaning "nothing published yet". */
    public static final long NEVER_PUBLISHED = 0L;

    private BulkPublishGate()
    {
    }

    /** Initial interval for a new gate (== {@link #MIN_INTERVAL_NS}). */
    public static long initialIntervalNs()
    {
        return MIN_INTERVAL_NS;
    }

    /**
     * Whether a safe-trigger publish is due: always for the first call (nothing published yet),
     * otherwise once {@code minIntervalNs} has elapsed since the last publish.
     */
    public static boolean isDue(long lastPublishNanos, long nowNanos, long minIntervalNs)
    {
        // Subtracting timestamps, rather than comparing them, keeps the test correct if the
        // counter wraps. A real timestamp equal to 0 also counts as never published.
        return lastPublishNanos == NEVER_PUBLISHED || nowNanos - lastPublishNanos >= minIntervalNs;
    }

    /** Grow the interval after a slow flush, shrink it after a fast one. */
    public static long adapt(long intervalNs, long flushMs)
    {
        // Flush times from 50 to 100 ms inclusive leave the interval unchanged.
        long next = intervalNs;
        if (flushMs > 200)
        {
            // Example: 200 ms interval with a 250 ms flush gives 400 ms. Doubling from at most
            // MAX_INTERVAL_NS stays far from long overflow.
            next = intervalNs * 2L;
        }
        else if (flushMs > 100)
        {
            next = (long)(intervalNs * 1.5);
        }
        else if (flushMs < 50)
        {
            // Example: 200 ms interval with a 30 ms flush gives 140 ms, which clamp raises back to
            // 200 ms.
            next = (long)(intervalNs * 0.7);
        }
        return clamp(next);
    }

    /** Clamp to [{@link #MIN_INTERVAL_NS}, {@link #MAX_INTERVAL_NS}]. */
    public static long clamp(long intervalNs)
    {
        if (intervalNs < MIN_INTERVAL_NS)
        {
            return MIN_INTERVAL_NS;
        }
        if (intervalNs > MAX_INTERVAL_NS)
        {
            return MAX_INTERVAL_NS;
        }
        return intervalNs;
    }
}
