/*
 * Shows a web UI bundled in the app's assets inside a WebView and answers the page's calls. Pages
 * load only from the assets under one https origin. Every other load is refused or gets an empty
 * 404. The page sends each call as JSON to the bridge: service commands run on the main thread and
 * go to DnsVpnService as intents, and all other calls run on a two-thread pool. Every answer goes
 * back through reply, which passes the call's id, result and error to window.welvilinReply on the
 * main thread.
 */
package net.welvilin.dns

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Insets
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import java.io.ByteArrayInputStream
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * Hosts the UI as packaged assets inside a WebView at a fixed origin, and relays page requests
 * through the WelvilinAndroid bridge.
 */
class MainActivity : Activity() {
    private lateinit var web: WebView
    /**
     * Runs service commands and every reply, since the WebView and activity calls must be used
     * from the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Runs the bridge calls that are not service commands, so slow calls do not block the UI.
     */
    private val worker = Executors.newFixedThreadPool(2)
    /**
     * Holds a start request while the VPN consent screen is open. Only one such request may wait
     * at a time.
     */
    private var pendingStart: JSONObject? = null
    /**
     * Set first in onDestroy so that replies still queued on the main handler skip the destroyed
     * WebView.
     */
    private var destroyed = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Turns off remote inspection of the page through DevTools.
        WebView.setWebContentsDebuggingEnabled(false)
        web = WebView(this)
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            blockNetworkLoads = true // remote documents never reach the WebView
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportMultipleWindows(false)
        }
        // The page reaches the Bridge methods through a global with this name.
        web.addJavascriptInterface(Bridge(), "WelvilinAndroid")
        web.webViewClient = object : WebViewClient() {
            // Returns true, which blocks navigation, for any URL that local rejects.
            override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest) =
                !local(request.url)

            override fun shouldInterceptRequest(v: WebView, request: WebResourceRequest): WebResourceResponse {
                // A URL path of "/ui/index.html" becomes the asset path "ui/index.html".
                val path = request.url.path.orEmpty().removePrefix("/")
                if (!local(request.url)) return missing()
                // Defense in depth against traversal.
                if (path.split('/').any { it == ".." || it == "." }) return missing()
                return try {
                    // The extension is the text after the last dot. For "ui/app", which has no
                    // dot, it is the whole path, so the request falls to the else branch and gets
                    // a 404.
                    val type = when (path.substringAfterLast('.')) {
                        "html" -> "text/html"
                        "css" -> "text/css"
                        "mjs" -> "text/javascript"
                        "png" -> "image/png"
                        "json" -> "application/json"
                        else -> return missing()
                    }
                    // Each served asset gets a policy that allows scripts, styles, images and
                    // fetches only from this origin. The asset stream throws if the file does not
                    // exist, and the catch below turns that into a 404.
                    WebResourceResponse(type, "UTF-8", 200, "OK", mapOf(
                        "Content-Security-Policy" to
                            "default-src 'none'; script-src 'self'; style-src 'self'; img-src 'self'; connect-src 'self'; frame-src 'none'; base-uri 'none'; form-action 'none'",
                        "X-Content-Type-Options" to "nosniff",
                    ), assets.open(path))
                } catch (_: Exception) {
                    missing()
                }
            }

            // An empty 404 body, used for every rejected or unreadable request.
            private fun missing() = WebResourceResponse(
                "text/plain", "UTF-8", 404, "Not Found", mapOf(), ByteArrayInputStream(ByteArray(0)),
            )
        }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.WHITE)
            addView(
                web,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                ),
            )
            // The WebView sits inside this container, so padding the container keeps the page
            // clear of the system bars.
            setOnApplyWindowInsetsListener { view, insets ->
                // Pad the container by the bars, cutout and keyboard, and consume those insets.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val mask = WindowInsets.Type.systemBars() or
                        WindowInsets.Type.displayCutout() or WindowInsets.Type.ime()
                    val bars = insets.getInsets(mask)
                    view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                    // Consuming the insets stops the WebView from applying them a second time.
                    WindowInsets.Builder(insets).setInsets(mask, Insets.NONE).build()
                } else {
                    @Suppress("DEPRECATION")
                    view.setPadding(
                        insets.systemWindowInsetLeft, insets.systemWindowInsetTop,
                        insets.systemWindowInsetRight, insets.systemWindowInsetBottom,
                    )
                    @Suppress("DEPRECATION")
                    insets.replaceSystemWindowInsets(0, 0, 0, 0)
                }
            }
        })
        // Dark status and navigation bar icons, to match the white background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.insetsController?.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
            )
        }
        (web.parent as FrameLayout).requestApplyInsets()
        // The page URL must pass local, so it has to be https on ORIGIN under /ui/.
        web.loadUrl("https://$ORIGIN/ui/index.html")
    }

    inner class Bridge {
        @JavascriptInterface
        fun request(json: String) {
            // Calls over 256 KiB, and text that is not valid JSON, are dropped without any reply.
            if (json.length > 256 * 1024) return
            val request = try {
                JSONObject(json)
            } catch (_: Exception) {
                return
            }
            val method = request.optString("method")
            // Service commands may open the VPN consent activity and start services, so they go to
            // the main thread.
            if (method == "service_command") {
                main.post { command(request) }
                return
            }
            worker.execute { handle(request, method) }
        }

        private fun handle(request: JSONObject, method: String) {
            try {
                // Every call must carry an args object. Without one, even platform_name gets an
                // error reply.
                val args = request.getJSONObject("args")
                val result: Any? = when (method) {
                    "platform_name" -> "android"
                    "android_capabilities" -> JSONObject().apply {
                        // True from Android 10. This matches Settings.validate, which rejects an
                        // applications list below that version.
                        put("application_filter", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    }
                    "service_status" -> DnsVpnService.status(this@MainActivity)
                    "default_config" -> JSONObject(NativeCore.defaultConfig())
                    "fetch_welvilin_nodes" -> AndroidUi.nodes()
                    "list_running_applications" -> AndroidUi.applications(this@MainActivity)
                    "set_ui_language" -> JSONObject.NULL
                    "prepare_problem_report" -> AndroidUi.report(this@MainActivity, args)
                    "submit_problem_report" -> AndroidUi.submitReport(args.getJSONObject("report"))
                    else -> error("Unknown app command")
                }
                reply(request, result)
            } catch (e: Exception) {
                reply(request, error = e.message ?: e.toString())
            }
        }
    }

    /**
     * Handles start, configure and the other service commands. The command kind becomes the intent
     * action, and DnsVpnService answers through the ResultReceiver, which replies to the page.
     */
    private fun command(request: JSONObject) {
        try {
            val spec = request.getJSONObject("args").getJSONObject("command")
            val kind = spec.getString("kind")
            if (kind == "start") {
                // prepare returns an intent only while VPN consent is missing. The request is then
                // parked until onActivityResult runs it again, and by then prepare returns null.
                VpnService.prepare(this)?.let {
                    // If a second start arrives while consent is still pending, this throws, and
                    // the caller gets an error reply.
                    check(pendingStart == null) { "VPN permission request is pending" }
                    pendingStart = request
                    startActivityForResult(it, 1)
                    return
                }
                // The permission request does not block, so the start goes on without waiting for
                // the user's answer.
                requestNotifications()
            }
            val intent = Intent(this, DnsVpnService::class.java).setAction(kind)
                .putExtra("reply", object : ResultReceiver(main) {
                    // The service's status JSON becomes the result, or null if it sent none. Its
                    // error text, if any, becomes the error.
                    override fun onReceiveResult(code: Int, data: Bundle) {
                        reply(
                            request,
                            data.getString("status")?.let { JSONObject(it) } ?: JSONObject.NULL,
                            data.getString("error"),
                        )
                    }
                })
            if (kind == "configure") intent.putExtra("config", spec.getJSONObject("config").toString())
            // Start, or a configure while the service is running, is sent with
            // startForegroundService. Anything else goes through startService.
            if (kind == "start" || (kind == "configure" && DnsVpnService.snapshot.state == "running")) {
                startForegroundService(intent)
            } else {
                startService(intent)
            }
        } catch (e: Exception) {
            reply(request, error = e.message ?: e.toString())
        }
    }

    /**
     * The request's id is echoed back so the page can match this answer to its call.
     */
    private fun reply(request: JSONObject, result: Any? = JSONObject.NULL, error: String? = null) {
        val response = JSONObject()
            .put("id", request.getLong("id"))
            .put("result", result)
            .put("error", error ?: JSONObject.NULL)
        main.post {
            // The response JSON is inlined as an object literal in the script that runs the page's
            // callback.
            if (!destroyed) web.evaluateJavascript("window.welvilinReply($response)", null)
        }
    }

    private fun requestNotifications() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 2)
        }
    }

    /**
     * Request code 1 is the VPN consent screen opened by command.
     */
    @Deprecated("Uses the platform activity result API")
    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        super.onActivityResult(request, result, data)
        if (request != 1 || pendingStart == null) return
        val pending = pendingStart!!
        // Cleared before the command runs again, so that command's pendingStart check does not
        // fail.
        pendingStart = null
        if (result == RESULT_OK) {
            command(pending)
            return
        }
        // A denied consent answers the parked start with the localized message.
        reply(pending, error = getString(R.string.vpn_denied))
    }

    override fun onDestroy() {
        // The interface is removed before destroy, and the interrupted worker tasks can no longer
        // reach the page.
        destroyed = true
        worker.shutdownNow()
        web.removeJavascriptInterface("WelvilinAndroid")
        web.destroy()
        super.onDestroy()
    }

    companion object {
        private const val ORIGIN = "appassets.androidplatform.net"
        private fun local(uri: Uri) =
            uri.scheme == "https" && uri.host == ORIGIN && uri.port == -1 && uri.path?.startsWith("/ui/") == true
    }
}
