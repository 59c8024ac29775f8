package net.welvilin.dns

import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the native DNS core (the JNI library welvilin_dns_android), which is not part of
 * this project: a Robolectric shadow of NativeCore that keeps one core's state in memory. It reads
 * no packets and has no upstream, so recent domains stay empty unless a test hands it some.
 */
@Implements(className = "net.welvilin.dns.NativeCore")
class ShadowNativeCore {
    companion object {
        var fd: Int? = null
        var config: String? = null
        var filter: ConnectionFilter? = null
        var networkChanges = 0
        val recentDomains = mutableListOf<String>()
    }

    @Implementation
    fun defaultConfig(): String = JSONObject().put("web_enabled", false).put("applications", JSONArray()).toString()

    @Implementation
    fun validate(config: String): String {
        val json = JSONObject(config)
        require(json.opt("web_enabled") is Boolean) { "web_enabled must be true or false" }
        val applications = json.opt("applications")
        require(applications is JSONArray && (0 until applications.length()).all { applications.get(it) is String }) {
            "applications must be a list of package names"
        }
        return json.toString()
    }

    @Implementation
    fun start(fd: Int, config: String, filter: ConnectionFilter?): String {
        check(Companion.config == null) { "The DNS core is already running" }
        Companion.config = validate(config)
        Companion.fd = fd
        Companion.filter = filter
        return status()
    }

    @Implementation
    fun stop(): String {
        fd = null
        config = null
        filter = null
        return status()
    }

    @Implementation
    fun status(): String = JSONObject()
        .put("config", config?.let(::JSONObject) ?: JSONObject.NULL)
        .put("listener", if (config == null) JSONObject.NULL else "198.18.0.53:53")
        .put("endpoints", JSONArray())
        .put("recent_domains", JSONArray(recentDomains))
        .put("upstream_state", "unknown")
        .put("system_dns", "unchanged")
        .toString()

    @Implementation
    fun networkChanged(): String {
        networkChanges++
        return status()
    }

    @Implementation
    fun clearHistory(): String {
        recentDomains.clear()
        return status()
    }

    @Implementation
    fun purge(): String = status()
}
