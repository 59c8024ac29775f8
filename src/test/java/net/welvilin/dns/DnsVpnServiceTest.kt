/*
 * Drives DnsVpnService through the service_command bridge method and reads the outcome from
 * ShadowVpnBuilder.routes, ShadowNativeCore's companion state and the foreground notification.
 * Host answers the consent prompt, which it approves by default. It runs the services that the app
 * starts and destroys them once they stop themselves. The shadows' companion fields and
 * DnsVpnService.snapshot are static, so every test stops the service afterwards. Uplink tests swap
 * the active network's LinkProperties through the ConnectivityManager shadow. They poll with
 * Host.until because the service reacts later, on work that Host runs step by step.
 */
package net.welvilin.dns

import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.RouteInfo
import java.net.InetAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DnsVpnServiceTest {
    private val host by lazy { Host() }

    /**
     * extra is a raw JSON fragment, leading comma included, placed after the kind. configure
     * yields {"command": {"kind": "configure", "config": …}}.
     */
    private fun command(kind: String, extra: String = "") =
        host.call("service_command", """{"command": {"kind": "$kind"$extra}}""")

    private fun configure(config: String) = command("configure", """, "config": $config""")

    private fun address(text: String) = InetAddress.getByName(text)

    @After
    fun stopService() = host.stopService()

    @Test
    fun startAsksConsentBuildsTheTunnelAndShowsTheNotification() {
        val reply = command("start")
        assertTrue(reply.isNull("error"))
        val status = reply.getJSONObject("result")
        assertEquals("running", status.getString("state"))
        // This listener is what ShadowNativeCore.status reports while a config is set. The default
        // config has web_enabled false, so only the single /32 route is expected.
        assertEquals("198.18.0.53:53", status.getString("listener"))
        assertEquals(listOf("198.18.0.53/32"), ShadowVpnBuilder.routes)
        val notification = shadowOf(host.service!!.get()).lastForegroundNotification
        assertEquals("Stop", notification.actions.single().title)
    }

    @Test
    fun startIsRefusedWhenConsentIsDeniedOrStillAsked() {
        // With consent null, Host never answers the prompt. Request 1 goes straight to the bridge
        // without waiting and stays pending, so request 2 is refused at once. Setting consent to
        // false lets Host's work return RESULT_CANCELED, and the next reply is expected to answer
        // request 1.
        host.consent = null
        host.bridge.request("""{"id": 1, "method": "service_command", "args": {"command": {"kind": "start"}}}""")
        val second = JSONObject(host.request("""{"id": 2, "method": "service_command", "args": {"command": {"kind": "start"}}}""")!!)
        assertEquals("VPN permission request is pending", second.getString("error"))
        host.consent = false
        val first = JSONObject(host.reply()!!)
        assertEquals(1, first.getInt("id"))
        assertEquals(host.activity.getString(R.string.vpn_denied), first.getString("error"))
        // A refused start must never reach the core, so its config stays null.
        assertNull(ShadowNativeCore.config)
    }

    @Test
    fun stop() {
        command("start")
        val status = command("stop").getJSONObject("result")
        assertEquals("stopped", status.getString("state"))
        // ShadowNativeCore reports a null listener once stop has cleared its config.
        assertTrue(status.isNull("listener"))
        assertNull(ShadowNativeCore.config)
    }

    @Test
    fun notificationStopActionStopsTheTunnel() {
        command("start")
        // Sends the action's PendingIntent. stopped() then runs Host's work until the service has
        // stopped itself, has been destroyed and the snapshot reads stopped.
        shadowOf(host.service!!.get()).lastForegroundNotification.actions.single().actionIntent.send()
        assertTrue(host.stopped())
        assertNull(ShadowNativeCore.config)
    }

    @Test
    fun revokedVpnStopsTheService() {
        command("start")
        // Calls onRevoke directly, as the system does when another VPN takes over.
        host.service!!.get().onRevoke()
        assertTrue(host.stopped())
        assertNull(ShadowNativeCore.config)
    }

    @Test
    fun configureSavesAndRestartsARunningTunnelWithAllTrafficRouted() {
        command("start")
        val status = configure("""{"web_enabled": true, "applications": []}""").getJSONObject("result")
        assertEquals("running", status.getString("state"))
        assertTrue(status.getJSONObject("config").getBoolean("web_enabled"))
        assertTrue(Settings.load(host.activity).getBoolean("web_enabled"))
        assertEquals(listOf("0.0.0.0/0"), ShadowVpnBuilder.routes)
    }

    @Test
    fun invalidConfigIsRefusedAndLeavesARunningTunnelUp() {
        command("start")
        // A string fails ShadowNativeCore.validate's Boolean check, whose message names
        // web_enabled. The reply carries both the error and the unchanged running status, and
        // nothing is saved.
        val reply = configure("""{"web_enabled": "yes", "applications": []}""")
        assertTrue(reply.getString("error").contains("web_enabled"))
        assertEquals("running", reply.getJSONObject("result").getString("state"))
        assertNotNull(ShadowNativeCore.config)
        assertFalse(Settings.load(host.activity).getBoolean("web_enabled"))
    }

    @Test
    fun purge() {
        command("start")
        // ShadowNativeCore.purge only returns the status, so this checks that the command is
        // routed and that the state stays running.
        val reply = command("purge")
        assertTrue(reply.isNull("error"))
        assertEquals("running", reply.getJSONObject("result").getString("state"))
    }

    @Test
    fun clearHistory() {
        ShadowNativeCore.recentDomains.add("example.org")
        assertEquals(1, command("start").getJSONObject("result").getJSONArray("recent_domains").length())
        val status = command("clear_history").getJSONObject("result")
        assertEquals(0, status.getJSONArray("recent_domains").length())
    }

    @Test
    fun selectedAppsFilterTheCoreAndAMissingAppFailsTheStart() {
        // install registers a launcher activity. ShadowVpnBuilder.addDisallowedApplication asks
        // the package manager for the application info, so an unknown package makes the start
        // fail. A non-null filter shows that the core received a ConnectionFilter.
        host.install("org.example.mail")
        configure("""{"web_enabled": false, "applications": ["org.example.mail"]}""")
        assertEquals("running", command("start").getJSONObject("result").getString("state"))
        assertNotNull(ShadowNativeCore.filter)
        command("stop")
        configure("""{"web_enabled": false, "applications": ["org.example.missing"]}""")
        val reply = command("start")
        assertFalse(reply.isNull("error"))
        assertEquals("error", reply.getJSONObject("result").getString("state"))
        // The failed start is expected to put the service into the error state with last_error
        // equal to the reply's error.
        assertEquals(reply.getString("error"), reply.getJSONObject("result").getString("last_error"))
        assertNull(ShadowNativeCore.config)
    }

    @Test
    fun uplinkChangeIsToldToTheCore() {
        command("start")
        // Records the counters first: a later rise proves that networkChanged ran, and an
        // unchanged fd shows the tunnel was not rebuilt for an IPv4-only change.
        val changes = ShadowNativeCore.networkChanges
        val fd = ShadowNativeCore.fd
        uplink(LinkProperties().apply { addLinkAddress(LinkAddress(address("192.0.2.7"), 24)) })
        assertTrue(host.until { ShadowNativeCore.networkChanges > changes })
        assertEquals(fd, ShadowNativeCore.fd)
    }

    @Test
    fun uplinkIpv6ChangeRebuildsTheTunnel() {
        command("start")
        // A global IPv6 address plus a ::/0 default route is expected to rebuild the tunnel with
        // an IPv6 DNS route.
        uplink(LinkProperties().apply {
            addLinkAddress(LinkAddress(address("2001:db8::7"), 64))
            addRoute(RouteInfo(IpPrefix(address("::"), 0), null, null, RouteInfo.RTN_UNICAST))
        })
        val dnsRoute = IpPrefix(address("fd6d:7564:6669::53"), 128).toString()
        // Waits for both, since the rebuild stops the core and starts it again.
        assertTrue(host.until { ShadowVpnBuilder.routes.contains(dnsRoute) && ShadowNativeCore.config != null })
    }

    private fun uplink(links: LinkProperties) {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, links)
    }

    @Test
    fun ipv6SupportNeedsARoutableAddressAndAnIpv6DefaultRoute() {
        // The cases cover a global address with an IPv6 default (true), a link-local fe80 address
        // (false), an IPv4-only default route (false) and an IPv4 address (false).
        val v6Default = listOf(IpPrefix(address("::"), 0))
        assertTrue(DnsVpnService.supportsIpv6(listOf(address("2001:db8::1")), v6Default))
        assertFalse(DnsVpnService.supportsIpv6(listOf(address("fe80::1")), v6Default))
        assertFalse(DnsVpnService.supportsIpv6(listOf(address("2001:db8::1")), listOf(IpPrefix(address("0.0.0.0"), 0))))
        assertFalse(DnsVpnService.supportsIpv6(listOf(address("192.0.2.1")), v6Default))
    }
}
