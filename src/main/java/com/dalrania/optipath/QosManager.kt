package com.dalrania.optipath

import android.content.Context
import android.util.Log

/**
 * QosManager — Manages gaming-active state and bandwidth caps.
 */
object QosManager {
    private const val TAG = "OptiPath_QoS"

    // ── Bandwidth budget ──────────────────────────────────────────────
    @Volatile var maxBytesPerSecond: Long = 196608  // ~1.5 Mbps default
    @Volatile private var boostedGamePackage: String? = null
    /**
     * Built once with the initial rate. Later rate changes reach the bucket only through
     * setBandwidthCap.
     */
    val tokenBucket = TokenBucket(maxBytesPerSecond)

    // ── Manual gaming state ──────────────────────────────────────────
    @Volatile private var isManualGamingActive = false
    @Volatile private var lastAutoActiveTime = 0L

    /**
     * Whether gaming detection is active — user pressed the button
     * OR auto-detection was triggered within the last 5 seconds.
     */
    fun isGamingActive(): Boolean {
        if (isManualGamingActive) return true
        // Stays active for 5000 ms after the last markGamingActive call. The initial 0 reads as
        // inactive.
        return System.currentTimeMillis() - lastAutoActiveTime < 5000
    }

    fun isManualGamingActive(): Boolean {
        return isManualGamingActive
    }

    fun setManualGamingActive(active: Boolean) {
        isManualGamingActive = active
    }

    fun markGamingActive() {
        lastAutoActiveTime = System.currentTimeMillis()
    }

    fun isBoostSessionActive(): Boolean {
        return boostedGamePackage != null
    }

    fun setBandwidthCap(maxBps: Long) {
        // Clamped to 32768..2097152 bytes/s, so 10_000 becomes 32_768.
        maxBytesPerSecond = maxBps.coerceIn(32_768L, 2_097_152L) // 256Kbps to 16Mbps
        // Flush tokens so the new rate takes effect immediately
        synchronized(tokenBucket) {
            tokenBucket.rate = maxBytesPerSecond
            // Burst capacity equals two seconds of rate: 196608 bytes/s allows 393216 bytes.
            tokenBucket.capacity = maxBytesPerSecond * 2
            (tokenBucket as java.lang.Object).notifyAll()
        }
        Log.i(TAG, "Bandwidth cap set to ${maxBytesPerSecond / 1024} KB/s")
    }

    /**
     * Records the package of the game whose boost session is active.
     */
    fun setBoostedGame(context: Context, packageName: String?) {
        boostedGamePackage = packageName
        Log.i(TAG, "Boost session active for $packageName")
    }
    
    /** Clear boost session state — called when VPN channel is torn down */
    fun clearBoostedGame() {
        // With null, isBoostSessionActive reports false.
        boostedGamePackage = null
    }
}
