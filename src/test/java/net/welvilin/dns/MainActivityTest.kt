/*
 * Checks MainActivity's WebView: the start URL, how its WebViewClient serves packaged UI files
 * under the appassets host, and which navigations it blocks. It also checks the small bridge
 * methods and the request rules. Requests go to shouldInterceptRequest directly as hand-built
 * WebResourceRequests, so no page loads them.
 */
package net.welvilin.dns

import android.net.Uri
import android.webkit.WebResourceRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val host by lazy { Host() }
    /**
     * Taken from the WebView shadow, which is why it is lazy and comes after host.
     */
    private val client by lazy { shadowOf(host.web).webViewClient }

    /**
     * A minimal main-frame GET with no headers, enough for the client's URL checks.
     */
    private fun page(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf<String, String>()
    }

    private fun load(path: String) =
        client.shouldInterceptRequest(host.web, page("https://appassets.androidplatform.net/$path"))

    @Test
    fun opensTheStartUrlWithTheAppsResources() {
        assertEquals("https://appassets.androidplatform.net/ui/index.html", shadowOf(host.web).lastLoadedUrl)
        assertEquals("Example DNS", host.activity.getString(R.string.app_name))
    }

    @Test
    fun servesTheUiWithItsPolicy() {
        val index = load("ui/index.html")
        assertEquals(200, index.statusCode)
        assertEquals("text/html", index.mimeType)
        // The policy must open with default-src 'none' followed by script-src 'self', and
        // index.html must load app.mjs, which is served as JavaScript.
        assertTrue(index.responseHeaders["Content-Security-Policy"]!!.startsWith("default-src 'none'; script-src 'self'"))
        assertTrue(index.data.reader().readText().contains("src=\"app.mjs\""))
        assertEquals("text/javascript", load("ui/app.mjs").mimeType)
    }

    @Test
    fun refusesWhatIsNotAPackagedUiFile() {
        // Each path must be refused with 404: a .. path even though it resolves to a real file, a
        // wrong extension, an absent file, and a file outside ui/. The path is the assertion
        // message, so a failure names the case.
        for (path in listOf("ui/../ui/index.html", "ui/index.txt", "ui/missing.html", "index.html")) {
            assertEquals(path, 404, load(path).statusCode)
        }
        // true blocks navigation to another host, and false lets the app's own host load.
        assertTrue(client.shouldOverrideUrlLoading(host.web, page("https://example.com/ui/index.html")))
        assertFalse(client.shouldOverrideUrlLoading(host.web, page("https://appassets.androidplatform.net/ui/index.html")))
    }

    @Test
    fun platformName() {
        assertEquals("android", host.call("platform_name").getString("result"))
    }

    @Test
    fun androidCapabilities() {
        assertTrue(host.call("android_capabilities").getJSONObject("result").getBoolean("application_filter"))
    }

    @Test
    fun setUiLanguage() {
        val reply = host.call("set_ui_language", """{"language": "en"}""")
        assertTrue(reply.isNull("result") && reply.isNull("error"))
    }

    @Test
    fun listRunningApplications() {
        host.install("org.example.maps")
        host.install("org.example.mail")
        // The packages were installed in reverse order, so the result is expected to be sorted by
        // name.
        assertEquals("""["org.example.mail","org.example.maps"]""", host.call("list_running_applications").getJSONArray("result").toString())
    }

    @Test
    fun serviceStatusAndDefaultConfig() {
        val status = host.call("service_status").getJSONObject("result")
        assertEquals("stopped", status.getString("state"))
        assertTrue(status.isNull("listener"))
        val defaults = host.call("default_config").getJSONObject("result")
        // With nothing configured, the status config is expected to equal the defaults.
        assertEquals(defaults.toString(), status.getJSONObject("config").toString())
        assertFalse(defaults.getBoolean("web_enabled"))
    }

    @Test
    fun bridgeRules() {
        // A request without "args" gets an error, an unknown method gets its own error, and text
        // that is not JSON gets no reply within a second.
        assertFalse(JSONObject(host.request("""{"id": 1, "method": "platform_name"}""")!!).isNull("error"))
        assertEquals("Unknown app command", host.call("no_such_method").getString("error"))
        assertNull(host.request("not json", 1_000))
    }
}
