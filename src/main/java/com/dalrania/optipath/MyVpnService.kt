/*
 * Runs a local VPN that captures device IPv4 traffic and hands it to user-space TCP and UDP
 * proxies. onStartCommand shows a foreground notification and starts one worker thread. That
 * thread builds the tunnel, leaving out this app, an optional game package and user-chosen
 * packages, then reads packets and dispatches them by protocol and direction. The proxies write
 * replies back through the same tunnel descriptor. stopVpn tears everything down once per start,
 * whether it is called by a STOP intent or when the worker thread ends, and shares isRunning,
 * mInterface and the proxy fields with that thread.
 */
package com.dalrania.optipath

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log

import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

class MyVpnService : VpnService() {

    private val TAG = "OptiPathVPN"
    private var mInterface: ParcelFileDescriptor? = null
    /**
     * Set true when a worker thread is launched and false by stopVpn; the read loop polls it to
     * know when to exit.
     */
    private var isRunning = false
    /**
     * Volatile because runVpnThread compares it against the current thread from the worker, while
     * onStartCommand and stopVpn use it from other threads.
     */
    @Volatile private var vpnThread: Thread? = null
    private var tcpProxy: TcpProxy? = null
    private var udpProxy: UdpProxy? = null
    /**
     * Makes stopVpn a one-shot per session; onStartCommand resets it so a later session can be
     * stopped again.
     */
    private val isStopping = AtomicBoolean(false)

    private var vipPackage: String? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // STOP tears down and returns START_NOT_STICKY so the system does not recreate the service
        // afterwards.
        if (intent?.action == "STOP") {
            stopVpn()
            return START_NOT_STICKY
        }
        
        isStopping.set(false)
        // Only read when a new worker thread builds the tunnel, so a changed value has no effect
        // while a session is already running.
        vipPackage = intent?.getStringExtra("vipPackage")
        
        val channelId = "optipath_vpn_channel"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId, "OptiPath Traffic Shaping",
                NotificationManager.IMPORTANCE_NONE
            )
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }

        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE stops other apps from
        // altering the wrapped intent.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, 
            Intent(this, MainActivity::class.java), 
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, channelId)
                .setContentTitle("OptiPath Traffic Shaping Active")
                .setContentText("Optimizing network prioritization...")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build()
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
                .setContentTitle("OptiPath Traffic Shaping Active")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_LOW)
                .setOngoing(true)
                .build()
        }
        
        // From Android 14 a foreground service type must be given; both branches use id 1, so
        // repeated starts replace the same notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(1, notification)
        }

        // Guards against a second worker; later start commands only refresh the notification.
        if (!isRunning) {
            isRunning = true
            vpnThread = Thread(::runVpnThread, "OptiPath-VpnThread")
            vpnThread?.start()
        }
        
        // START_STICKY lets the system recreate the service after a kill, with a null intent, so
        // vipPackage becomes null on that restart.
        return START_STICKY
    }

    /**
     * Raises the scheduling priority of the packet thread, then makes sure the session is torn
     * down however the loop ends.
     */
    private fun runVpnThread() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE)
        try {
            runVpnLoop()
        } finally {
            // A loop that a later start has replaced leaves that start's session alone.
            if (vpnThread == Thread.currentThread()) stopVpn()
        }
    }

    private fun runVpnLoop() {
        try {
            // Configure the tunnel interface
            val builder = Builder()
                .setSession("OptiPath")
                .addAddress("10.0.0.2", 24)
                .addRoute("0.0.0.0", 0)
                .setMtu(1500)

            // Ensure OptiPath is never caught by its own VPN
            try {
                builder.addDisallowedApplication(packageName)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to exclude own package", e)
            }

            // Bypass Game for lowest ping if requested
            if (!vipPackage.isNullOrEmpty()) {
                try {
                    // addDisallowedApplication throws for a package that is not installed;
                    // catching it lets the rest of the tunnel setup continue.
                    builder.addDisallowedApplication(vipPackage!!)
                    Log.i(TAG, "Bypassing Game for lowest ping: $vipPackage")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to bypass game: $vipPackage", e)
                }
            }

            // Exclude user-chosen apps from the VPN tunnel
            val prefs = getSharedPreferences("optipath_widget", Context.MODE_PRIVATE)
            // Every package in this set bypasses the tunnel, and a failure for one package does
            // not stop the others.
            val excluded = prefs.getStringSet("excluded_packages", emptySet()) ?: emptySet()
            for (pkg in excluded) {
                try {
                    builder.addDisallowedApplication(pkg)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to exclude package: $pkg", e)
                }
            }

            // establish returns null when VPN permission is not granted or was revoked; the early
            // return then leads runVpnThread to call stopVpn.
            mInterface = builder.establish()

            if (mInterface == null) {
                Log.e(TAG, "Failed to establish VPN interface")
                return
            }

            // The active state is published only after the interface exists, so listeners never
            // see true for a tunnel that failed.
            VpnHelper.setVpnActive(this, true)
            sendBroadcast(Intent("com.optipath.VPN_STATE_CHANGED").putExtra("vpn_active", true))

            // No socket protection needed since own package is disallowed

            var inputStream: FileInputStream? = null
            var outputStream: FileOutputStream? = null
            
            try {
                // Both streams wrap the one tun descriptor: each read yields one IP packet sent by
                // an app, and each write injects a packet back to apps.
                inputStream = FileInputStream(mInterface!!.fileDescriptor)
                outputStream = FileOutputStream(mInterface!!.fileDescriptor)
                
                // Both proxies share this output stream, so every reply reaches apps through the
                // tunnel.
                tcpProxy = TcpProxy(this, outputStream)
                udpProxy = UdpProxy(this, outputStream)
                
                tcpProxy?.start()
                udpProxy?.start()

                // Buffer is well above the 1500-byte MTU, so a single read always fits in it.
                val packet = ByteBuffer.allocate(32767)

                // The read blocks; stopVpn closing the descriptor makes it throw, which ends the
                // loop through the outer catch.
                while (isRunning && mInterface != null) {
                    val readBytes = inputStream.read(packet.array())
                    if (readBytes > 0) {
                        // The limit bounds the parsers to this packet: a 60-byte read gives limit
                        // 60, so a stale tail from an earlier, longer packet is never parsed.
                        packet.limit(readBytes)
                        packet.position(0)

                        // Non-IPv4 and non-TCP/UDP packets yield null here and are silently
                        // dropped.
                        val ipHeader = PacketUtils.parseIPHeader(packet)
                        if (ipHeader != null) {
                            val transportHeader = PacketUtils.parseTransportHeader(packet, ipHeader)
                            if (transportHeader != null) {
                                // All UDP is routed to UdpProxy.
                                // TCP from port 4242 or to the fake client IP is inbound
                                // tunnel traffic; all other TCP is outbound.
                                
                                if (transportHeader.isUDP) {
                                    udpProxy?.processOutbound(packet, readBytes)
                                } else if (transportHeader.sourcePort == TcpProxy.PORT || 
                                    ipHeader.destIpInt == PacketUtils.FAKE_CLIENT_IP_INT) {
                                    // Inbound TCP response from tunnel
                                    tcpProxy?.processInbound(packet, readBytes, transportHeader)
                                } else {
                                    // TCP outbound from other apps
                                    tcpProxy?.processOutbound(packet, readBytes, ipHeader, transportHeader)
                                }
                            }
                        }
                        // clear only resets position and limit for the next read; old bytes stay
                        // in the array.
                        packet.clear()
                    }
                }
            } finally {
                // Ensure all streams are closed on thread death
                try { inputStream?.close() } catch (e: Exception) {}
                try { outputStream?.close() } catch (e: Exception) {}
            }
        } catch (e: Exception) {
            // Once stopVpn has cleared isRunning, the exception from the closed descriptor is
            // expected and is not logged.
            if (isRunning) {
                Log.e(TAG, "VPN Loop Error", e)
            }
        }
    }

    private fun stopVpn() {
        // stopVpn can be reached both from the main thread (STOP intent) and from the worker's
        // finally block; compareAndSet lets only the first call proceed.
        if (!isStopping.compareAndSet(false, true)) return
        // Cleared first so the read loop exits instead of processing more packets during teardown.
        isRunning = false
        
        // Reset boost session state
        QosManager.clearBoostedGame()
        
        try {
            // Proxies stop before the interface closes; closing it unblocks the worker's pending
            // read, and the interrupt covers any other blocking wait.
            tcpProxy?.stop()
            udpProxy?.stop()
            mInterface?.close()
            mInterface = null
            vpnThread?.interrupt()
        } catch (e: Exception) {
            Log.e(TAG, "Error closing VPN", e)
        }
        
        // Ensure state broadcast even if teardown fails
        VpnHelper.setVpnActive(this, false)
        // Sent after the try block, so listeners see the inactive state even when closing threw.
        sendBroadcast(Intent("com.optipath.VPN_STATE_CHANGED").putExtra("vpn_active", false))
        
        try {
            // STOP_FOREGROUND_REMOVE also dismisses the ongoing notification.
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping foreground", e)
        }
        stopSelf()
    }

    /**
     * Handle OS memory pressure. Instead of fully destroying the tunnel,
     * we trim idle UDP flows and log the event.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // At these pressure levels only UDP flows idle for 10,000 ms are closed; the tunnel and
        // TCP state stay up.
        if (level == TRIM_MEMORY_RUNNING_LOW ||
            level == TRIM_MEMORY_RUNNING_CRITICAL ||
            level == TRIM_MEMORY_BACKGROUND ||
            level == TRIM_MEMORY_MODERATE ||
            level == TRIM_MEMORY_COMPLETE) {
            // Trim idle UDP flows to release socket descriptors
            udpProxy?.trimIdleFlows(10000) // 10 second idle timeout
            // Suggest GC for our side
            System.gc()
            Log.i(TAG, "onTrimMemory($level): caches flushed")
        }
    }
}
