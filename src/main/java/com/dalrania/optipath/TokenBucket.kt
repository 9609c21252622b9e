package com.dalrania.optipath

/**
 * Blocking token bucket: refills at [rate] bytes per second up to [capacity]. Callers that change
 * rate or capacity do so under the bucket's monitor and notifyAll, which wakes a waiting take.
 */
class TokenBucket(@Volatile var rate: Long) {
    @Volatile var capacity: Long = rate * 2
    /**
     * The bucket starts full, so a first burst of up to capacity bytes passes without waiting.
     */
    private var tokens = capacity.toDouble()
    private var lastRefill = System.nanoTime()

    /** Waits until [bytes] tokens are there. A take above capacity waits for a full bucket. */
    @Synchronized
    fun take(bytes: Long) {
        while (true) {
            val now = System.nanoTime()
            tokens = minOf(capacity.toDouble(), tokens + (now - lastRefill) * rate / 1e9)
            lastRefill = now
            // Example: with capacity 65 536, take(1 000 000) waits for 65 536 tokens, not for
            // ever.
            val need = minOf(bytes, capacity).toDouble()
            if (tokens >= need) {
                tokens -= need
                return
            }
            (this as java.lang.Object).wait(((need - tokens) * 1000 / rate).toLong() + 1)
        }
    }
}
