package com.dalrania.optipath

import android.content.Context

object VpnHelper {
    /** Stores whether the tunnel is up under `vpn_active` in prefs `optipath_widget`. */
    fun setVpnActive(context: Context, active: Boolean) {
        // apply updates memory at once and writes to disk in the background.
        context.getSharedPreferences("optipath_widget", Context.MODE_PRIVATE)
            .edit().putBoolean("vpn_active", active).apply()
    }
}
