/*
 * Starts and stops the VPN service from three controls. Start first asks the platform for VPN
 * consent. Once consent is granted, it records the typed game with QosManager and starts
 * MyVpnService with that game as the vipPackage extra. If consent is needed, the grant arrives
 * through onActivityResult, which then starts the service in the same way. Stop sends the service
 * a STOP action, and the toggle shows and sets QosManager's manual gaming flag.
 */
package com.dalrania.optipath

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ToggleButton

class MainActivity : Activity() {

    private lateinit var gamePackage: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        gamePackage = findViewById<EditText>(R.id.game_package)!!

        findViewById<Button>(R.id.start_button)!!.setOnClickListener {
            // prepare returns an Intent while the user has not yet allowed this app's VPN.
            val consent = VpnService.prepare(this)
            if (consent != null) startActivityForResult(consent, REQUEST_VPN) else startVpn()
        }
        findViewById<Button>(R.id.stop_button)!!.setOnClickListener {
            startService(Intent(this, MyVpnService::class.java).setAction("STOP"))
        }
        val toggle = findViewById<ToggleButton>(R.id.gaming_toggle)!!
        toggle.isChecked = QosManager.isManualGamingActive()
        toggle.setOnCheckedChangeListener { _, isChecked -> QosManager.setManualGamingActive(isChecked) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled consent screen starts nothing.
        if (requestCode == REQUEST_VPN && resultCode == RESULT_OK) startVpn()
    }

    private fun startVpn() {
        // A blank field becomes null. For example, "  " trims to "" and then to null, yet the
        // vipPackage extra is still put, holding null.
        val game = gamePackage.text.toString().trim().ifEmpty { null }
        QosManager.setBoostedGame(this, game)
        val intent = Intent(this, MyVpnService::class.java).putExtra("vipPackage", game)
        // From Android O on, startForegroundService is used, which obliges the started service to
        // go into the foreground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent) else startService(intent)
    }

    companion object {
        private const val REQUEST_VPN = 1
    }
}
