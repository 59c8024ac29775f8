package net.welvilin.dns

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

/**
 * Stand-in for the page and the Android system around MainActivity under Robolectric: hands
 * requests to the WelvilinAndroid bridge and takes the page's replies, answers the VPN consent
 * prompt, and runs the services that the app starts.
 */
class Host {
    /** The user's answer to the VPN consent prompt; null leaves it unanswered. */
    var consent: Boolean? = true
    val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = screen.get()
    val web = (activity.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as FrameLayout).getChildAt(0) as WebView
    val bridge = shadowOf(web).getJavascriptInterface("WelvilinAndroid") as MainActivity.Bridge
    /** The running DnsVpnService, while there is one. */
    var service: ServiceController<DnsVpnService>? = null
    private var startId = 0
    private var id = 0
    private var last: String? = null

    /** Installs a launcher app on the device. */
    fun install(packageName: String) {
        val component = ComponentName(packageName, "$packageName.Main")
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packages.addActivityIfNotPresent(component)
        packages.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** Hands a request to the bridge and returns the reply that the page gets next, if any comes in time. */
    fun request(json: String, millis: Long = 20_000): String? {
        bridge.request(json)
        return reply(millis)
    }

    /** Calls a bridge method as the page does and returns its reply. */
    fun call(method: String, args: String = "{}") =
        JSONObject(request("""{"id": ${++id}, "method": "$method", "args": $args}""")!!)

    /** Stops the service as the page does and waits until it is gone: app statics outlive a test. */
    fun stopService() {
        call("service_command", """{"command": {"kind": "stop"}}""")
        check(stopped()) { "The service did not stop" }
    }

    /** Does the host's work until the service is gone and stopped; false when it isn't in time. */
    fun stopped() = until { service == null && DnsVpnService.snapshot.state == "stopped" }

    fun reply(millis: Long = 20_000): String? {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) step()?.let { return it }
        return null
    }

    /** Does the host's work until [done] holds; false when it still doesn't after [millis]. */
    fun until(millis: Long = 20_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            step()
        }
        return true
    }

    /** Does one piece of the host's work and returns the reply that the page got meanwhile, if any. */
    private fun step(): String? {
        work()
        // Robolectric's controllers run the main looper too, so a reply may come from any work.
        val script = shadowOf(web).lastEvaluatedJavascript
        if (script === last) return null
        last = script
        return script.removePrefix("window.welvilinReply(").removeSuffix(")")
    }

    private fun work() {
        val looper = shadowOf(Looper.getMainLooper())
        val running = service
        val answer = consent
        if (!looper.isIdle) return looper.runOneTask()
        if (running != null && shadowOf(running.get()).isStoppedBySelf) {
            running.destroy()
            service = null
            return
        }
        if (answer != null) shadowOf(activity).nextStartedActivityForResult?.let {
            if (answer) ShadowVpnService.setPrepareResult(null)
            return shadowOf(activity).receiveResult(it.intent, if (answer) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        }
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: return Thread.sleep(5)
        val controller = running ?: Robolectric.buildService(DnsVpnService::class.java, intent).create()
        service = controller
        controller.withIntent(intent).startCommand(0, ++startId)
    }
}
