/*
 * Robolectric tests for MainActivity's controls. pressStart sets what VpnService.prepare will
 * return, builds the activity, types the game and clicks Start. The tests then read the service
 * intents the activity started. One test runs a full session through the support helpers startVpn
 * and stop, checking disallowed apps, state broadcasts, the foreground notification and the saved
 * flag. The others cover a blank field, waiting for consent, and the gaming toggle.
 */
package com.dalrania.optipath

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ToggleButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class MainActivityTest {

    /** Presses Start; [consent] is what VpnService.prepare returns, null once the user allowed it. */
    private fun pressStart(game: String, consent: Intent? = null): MainActivity {
        // Set before the activity is built so that the click's prepare call sees this result.
        ShadowVpnService.setPrepareResult(consent)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.game_package)!!.setText(game)
        activity.findViewById<Button>(R.id.start_button)!!.performClick()
        return activity
    }

    private fun stateBroadcasts() = shadowOf(app).broadcastIntents
        .filter { it.action == "com.optipath.VPN_STATE_CHANGED" }.map { it.getBooleanExtra("vpn_active", false) }

    @Test
    fun startsAndStopsTheVpnForTheGame() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.game" })
        // The surrounding spaces check that the field is trimmed before it is used.
        val activity = pressStart(" com.example.game ")
        val start = shadowOf(activity).nextStartedService
        assertEquals("com.example.game", start.getStringExtra("vipPackage"))
        assertTrue(QosManager.isBoostSessionActive())

        val (service, _) = startVpn(start)
        // The tunnel leaves out this app and the boosted game, in that order. The game is
        // installed first because the builder's addDisallowedApplication throws for unknown
        // packages.
        assertEquals(listOf(app.packageName, "com.example.game"), ShadowVpnBuilder.established!!.disallowed)
        // Polled, since the broadcast may come after startCommand returns.
        waitUntil("broadcast") { stateBroadcasts() == listOf(true) }
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals(R.mipmap.ic_launcher, notification.smallIcon.resId)
        assertEquals(MainActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className)

        activity.findViewById<Button>(R.id.stop_button)!!.performClick()
        val stop = shadowOf(activity).nextStartedService
        assertEquals("STOP", stop.action)
        // Passes on the STOP intent the activity built, then waits for the packet loop thread to
        // end before the checks below run.
        service.stop(stop)
        assertFalse(prefs.getBoolean("vpn_active", true))
        assertFalse(QosManager.isBoostSessionActive())
        // The list holds exactly one true and then one false, so each of start and stop broadcast
        // once.
        assertEquals(listOf(true, false), stateBroadcasts())
        assertTrue(shadowOf(service.get()).isForegroundStopped)
    }

    @Test
    fun emptyFieldStartsWithNoGame() {
        val start = shadowOf(pressStart("  ")).nextStartedService
        // Blank input still puts the extra, holding null.
        assertTrue(start.hasExtra("vipPackage"))
        assertNull(start.getStringExtra("vipPackage"))
        assertFalse(QosManager.isBoostSessionActive())
    }

    @Test
    fun startWaitsForTheUsersConsent() {
        // A non-null prepare result makes Start ask for consent instead of starting the service.
        val activity = shadowOf(pressStart("com.example.game", Intent("android.net.vpn.action.CONFIRM")))
        assertNull(activity.nextStartedService)
        val consent = activity.nextStartedActivityForResult
        // A cancelled result starts nothing. Only RESULT_OK starts the service, with the game
        // typed before the click.
        activity.receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        assertNull(activity.nextStartedService)
        activity.receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertEquals("com.example.game", activity.nextStartedService.getStringExtra("vipPackage"))
    }

    @Test
    fun toggleSetsManualGaming() {
        // The manual flag is global state in QosManager, so it is reset first. Otherwise a flag
        // left on by another test would make the first click turn it off.
        QosManager.setManualGamingActive(false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val toggle = activity.findViewById<ToggleButton>(R.id.gaming_toggle)!!
        toggle.performClick()
        assertTrue(QosManager.isManualGamingActive())
        toggle.performClick()
        assertFalse(QosManager.isManualGamingActive())
    }
}
