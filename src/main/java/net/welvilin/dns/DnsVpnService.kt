/*
 * Runs a VPN service that hands a tunnel file descriptor to NativeCore, routing either only the
 * DNS address or all traffic into it. Start, stop, configure, purge and history commands from
 * onStartCommand run on one single-thread scheduled executor, and so does a once-a-second monitor,
 * so tunnel changes never overlap. startTunnel and closeTunnel are the only places that set or
 * clear `tunnel`. Progress is published through the companion's `snapshot`, which status() turns
 * into JSON for callers and for the ResultReceiver replies posted back on the main thread.
 */
package net.welvilin.dns

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.ResultReceiver
import android.system.OsConstants
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class DnsVpnService : VpnService() {
    /**
     * Published service state; the code uses "stopped", "starting", "stopping", "running" and
     * "error", with `status` holding the core's JSON text.
     */
    data class Snapshot(
        val state: String = "stopped",
        val status: String? = null,
        val error: String? = null
    )

    private val main = Handler(Looper.getMainLooper())
    /**
     * Volatile because the worker thread writes it while the main thread reads it in
     * onStartCommand and in posted callbacks.
     */
    @Volatile
    private var tunnel: ParcelFileDescriptor? = null
    private var monitor: ScheduledFuture<*>? = null
    /**
     * Records whether the current tunnel was built with IPv6 addresses, so the monitor can detect
     * a mismatch with the uplink.
     */
    private var ipv6 = false
    /**
     * Last uplink identity seen; any difference from the current one counts as a network change.
     */
    private var uplink = ""

    /**
     * Joins the active network, its addresses and its routes into one string, so a change in any
     * of them yields a different identity.
     */
    private fun uplinkIdentity(): String {
        val connectivity = getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetwork
        val links = connectivity.getLinkProperties(network)
        val addresses = links?.linkAddresses
        val routes = links?.routes
        return "$network:$addresses:$routes"
    }

    private fun uplinkSupportsIpv6(): Boolean {
        val connectivity = getSystemService(ConnectivityManager::class.java)
        // No link properties, for example with no active network, counts as no IPv6.
        val links = connectivity.getLinkProperties(connectivity.activeNetwork) ?: return false
        val addresses = links.linkAddresses.map { it.address }
        // Only default routes are passed on, so supportsIpv6 sees just their destination prefixes.
        val routes = links.routes.filter { it.isDefaultRoute }.map { it.destination }
        return supportsIpv6(addresses, routes)
    }

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("dns", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        )
        // Rebuilds the tunnel when the uplink's IPv6 support changes and reports uplink changes to the core
        monitor = worker.scheduleWithFixedDelay({
            // With no tunnel up there is nothing to compare, so the check is skipped.
            if (tunnel == null) return@scheduleWithFixedDelay
            try {
                if (ipv6 != uplinkSupportsIpv6()) {
                    closeTunnel()
                    startTunnel()
                }
                val identity = uplinkIdentity()
                if (uplink != identity) {
                    // The core is notified before `uplink` is updated, so if the call throws, the
                    // change is still seen as new on the next tick.
                    NativeCore.networkChanged()
                    uplink = identity
                }
                snapshot = Snapshot("running", NativeCore.status())
            } catch (error: Exception) {
                // Any failure tears the tunnel down with that message and stops the service from
                // the main looper.
                closeTunnel(error.message)
                main.post { stopSelf() }
            }
        }, 1, 1, TimeUnit.SECONDS)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or one without an action is treated as a start request.
        val command = intent?.action ?: "start"
        val reply = intent?.getParcelableExtra<ResultReceiver>("reply")
        // Configuring a stopped service does not promote it to the foreground; only a start, or a
        // configure while running, does.
        if (command == "start" || (command == "configure" && tunnel != null)) {
            startForeground(1, notification())
        }
        if (command in listOf("start", STOP, "configure")) {
            // Configure shows "stopping" because it closes the tunnel first; purge and
            // clear_history leave the state alone.
            snapshot = snapshot.copy(state = if (command == "start") "starting" else "stopping", error = null)
        }
        worker.execute {
            var error: String? = null
            try {
                when (command) {
                    "configure" -> {
                        val config = JSONObject(intent!!.getStringExtra("config")!!)
                        // Validation happens before the tunnel is closed, so an invalid config
                        // leaves a running tunnel untouched.
                        Settings.validate(config)
                        val active = tunnel != null
                        closeTunnel()
                        Settings.save(this, config)
                        // Restarts only if a tunnel was up before the change.
                        if (active) startTunnel()
                    }
                    "start" -> if (tunnel == null) startTunnel()
                    STOP -> closeTunnel()
                    "purge" -> NativeCore.purge()
                    "clear_history" -> NativeCore.clearHistory()
                    else -> error("Unknown service command")
                }
                if (tunnel != null) snapshot = Snapshot("running", NativeCore.status())
            } catch (failure: Exception) {
                error = failure.message ?: failure.toString()
                // If the failure left no tunnel, closeTunnel records the error as the state;
                // otherwise the service stays running and carries the error alongside it.
                if (tunnel == null) closeTunnel(error)
                else snapshot = Snapshot("running", NativeCore.status(), error)
            }
            val data = Bundle().apply {
                putString("status", status(this@DnsVpnService).toString())
                putString("error", error)
            }
            main.post {
                // stopSelfResult ignores this request if a newer start arrived, so a queued start
                // is not cut off.
                if (tunnel == null) stopSelfResult(startId)
                // Result code 0 means success and 1 means failure; the bundle always carries the
                // full status JSON.
                reply?.send(if (error == null) 0 else 1, data)
            }
        }
        return START_NOT_STICKY
    }

    private fun startTunnel() {
        snapshot = Snapshot("starting")
        val settings = Settings.load(this)
        Settings.validate(settings)
        // Kept local and copied into the field only once the core has started successfully.
        val ipv6 = uplinkSupportsIpv6()
        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .setMtu(1500)
            .setBlocking(false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)
        builder
            .addAddress("198.18.0.1", 32)
            .addDnsServer("198.18.0.53")
            .addDisallowedApplication(packageName)
            .setConfigureIntent(openApp())
        if (settings.getBoolean("web_enabled")) builder.addRoute("0.0.0.0", 0)
        else builder.addRoute("198.18.0.53", 32)
        if (ipv6) {
            builder
                .addAddress("fd6d:7564:6669::1", 128)
                .addDnsServer("fd6d:7564:6669::53")
            if (settings.getBoolean("web_enabled")) builder.addRoute("::", 0)
            else builder.addRoute("fd6d:7564:6669::53", 128)
        }
        // establish() returns null when VPN permission is missing, which becomes an error with the
        // denial text.
        val established = builder.establish() ?: error(getString(R.string.vpn_denied))
        try {
            // Fields are set only after the core starts; on failure the core is stopped and the
            // descriptor closed before rethrowing, so no half-open tunnel remains.
            NativeCore.start(established.fd, settings.toString(), applicationFilter(settings))
            tunnel = established
            this.ipv6 = ipv6
            uplink = uplinkIdentity()
        } catch (error: Exception) {
            NativeCore.stop()
            established.close()
            throw error
        }
    }

    private fun applicationFilter(settings: JSONObject): ConnectionFilter? {
        val applications = settings.getJSONArray("applications")
        // An empty list means no per-app filter.
        if (applications.length() == 0) return null
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) error("App selection requires Android 10 or later")
        val allowed = buildSet {
            for (index in 0 until applications.length()) {
                // An unknown package makes getApplicationInfo throw, which aborts the whole tunnel
                // start.
                add(packageManager.getApplicationInfo(applications.getString(index), 0).uid)
            }
        }
        val connectivity = getSystemService(ConnectivityManager::class.java)
        // Lets through only TCP connections owned by one of the selected apps
        return ConnectionFilter { source, sourcePort, destination, destinationPort ->
            allowed.contains(
                connectivity.getConnectionOwnerUid(
                    OsConstants.IPPROTO_TCP,
                    InetSocketAddress(source, sourcePort),
                    InetSocketAddress(destination, destinationPort))
            )
        }
    }

    /**
     * Tries both teardown steps even if one throws, and keeps only the first message, with a
     * passed-in error taking priority; the resulting state is "error" when any message exists and
     * "stopped" otherwise.
     */
    private fun closeTunnel(error: String? = null) {
        var failure = error
        try {
            NativeCore.stop()
        } catch (exception: Exception) {
            failure = failure ?: exception.message
        }
        try {
            tunnel?.close()
        } catch (exception: Exception) {
            failure = failure ?: exception.message
        }
        tunnel = null
        snapshot = Snapshot(if (failure == null) "stopped" else "error", error = failure)
    }

    override fun onRevoke() {
        // Only marks the state; the actual teardown happens in onDestroy.
        snapshot = snapshot.copy(state = "stopping")
        main.post { stopSelf() }
    }

    override fun onDestroy() {
        // cancel(false) lets a check that is already running finish rather than interrupting it.
        monitor?.cancel(false)
        // Queued on the worker, so it runs after pending commands, and it keeps any existing error
        // in the final snapshot.
        worker.execute { closeTunnel(snapshot.error) }
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    private fun openApp() = PendingIntent.getActivity(
        this,
        0,
        Intent(this, MainActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    private fun notification(): Notification {
        // Request code 1 keeps this PendingIntent distinct from openApp's; its STOP action reaches
        // onStartCommand.
        val stop = PendingIntent.getService(
            this,
            1,
            Intent(this, DnsVpnService::class.java).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(this, "dns")
            .setSmallIcon(R.drawable.ic_dns)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.notification_text))
            .setContentIntent(openApp())
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, getString(R.string.stop), stop).build())
            .build()
    }

    companion object {
        const val STOP = "stop"
        /**
         * Written from both the worker and the main thread, and readable from outside, hence
         * volatile.
         */
        @Volatile
        var snapshot = Snapshot()
            private set
        /**
         * Lives in the companion, so one thread is shared by every service instance in the
         * process.
         */
        private val worker = Executors.newSingleThreadScheduledExecutor()

        internal fun supportsIpv6(
            addresses: List<InetAddress>,
            routes: List<IpPrefix>
        ) = addresses.any {
            // Requires a routable IPv6 address and a ::/0 route, so an uplink with only fe80::1
            // returns false.
            it is Inet6Address &&
                !it.isLinkLocalAddress &&
                !it.isLoopbackAddress &&
                !it.isAnyLocalAddress
        } && routes.any { it.prefixLength == 0 && it.address is Inet6Address }

        fun status(context: Context): JSONObject {
            val current = snapshot
            // Uses the core's status JSON when there is one, or else a default object with the
            // saved config; state and last_error are always overwritten from the snapshot.
            return (current.status?.let(::JSONObject) ?: JSONObject()
                .put("config", Settings.load(context))
                .put("listener", JSONObject.NULL)
                .put("endpoints", JSONArray())
                .put("recent_domains", JSONArray())
                .put("upstream_state", "unknown")
                .put("system_dns", "unchanged")).put("state", current.state).put("last_error", current.error ?: JSONObject.NULL)
        }
    }
}
