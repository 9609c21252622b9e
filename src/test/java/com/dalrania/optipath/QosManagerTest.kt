/*
 * Checks QosManager's shared token bucket under a bandwidth cap, and the rule that decides when
 * gaming counts as active. The bucket test must finish within five seconds, which catches a take
 * that was never woken.
 */
package com.dalrania.optipath

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class QosManagerTest {

    @Test(timeout = 5000)
    fun bandwidthCapClampsAndWakesAWaitingTake() {
        val bucket = QosManager.tokenBucket
        QosManager.setBandwidthCap(10_000)
        // A cap of 10,000 is raised to 32,768 bytes per second, and the capacity is twice the
        // rate.
        assertEquals(listOf(32_768L, 32_768L, 65_536L),
            listOf(QosManager.maxBytesPerSecond, bucket.rate, bucket.capacity))
        bucket.take(1_000_000) // above capacity: takes a full bucket rather than waiting for ever

        // The previous take emptied the bucket, so 65,536 tokens need two seconds at 32,768 per
        // second.
        val relay = thread { bucket.take(65_536) } // two seconds at 32 KB/s
        relay.join(300)
        assertTrue(relay.isAlive)
        val raised = System.nanoTime()
        // Raising the cap must wake the waiting take, which then has to finish within half a
        // second.
        QosManager.setBandwidthCap(2_097_152)
        relay.join()
        assertTrue(System.nanoTime() - raised < 500_000_000)
    }

    @Test
    fun gamingIsActiveWhileManualOrWithinFiveSecondsOfMark() {
        val lastMark = QosManager::class.java.getDeclaredField("lastAutoActiveTime").apply { isAccessible = true }
        QosManager.setManualGamingActive(true)
        assertTrue(QosManager.isGamingActive())
        QosManager.setManualGamingActive(false)
        assertFalse(QosManager.isGamingActive())
        QosManager.markGamingActive()
        assertTrue(QosManager.isGamingActive())
        // Moving the last mark back by 4.9 s and then 5.1 s tests the five-second window from both
        // sides.
        lastMark.setLong(null, System.currentTimeMillis() - 4_900)
        assertTrue(QosManager.isGamingActive())
        lastMark.setLong(null, System.currentTimeMillis() - 5_100)
        assertFalse(QosManager.isGamingActive())
    }
}
