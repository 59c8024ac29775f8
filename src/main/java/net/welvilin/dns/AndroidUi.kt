/*
 * Gathers data for the app's screens and talks to two HTTPS endpoints. applications lists other
 * launchable apps. nodes fetches a server directory through request and validates every entry.
 * report builds a problem report from the user's text and DnsVpnService.status, which submitReport
 * posts through request, checking the receipt. request is the only network path: it refuses
 * redirects, caps the upload and response sizes, and always disconnects.
 */
package net.welvilin.dns

import android.content.Context
import android.content.Intent
import android.os.Build
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

object AndroidUi {
    /**
     * Returns sorted, de-duplicated launcher package names without this app's own; below Android
     * 10 it returns an empty array without querying.
     */
    fun applications(context: Context): JSONArray {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return JSONArray()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return JSONArray(context.packageManager.queryIntentActivities(launcher, 0)
            .map { it.activityInfo.packageName }.filterNot { it == context.packageName }
            .distinct().sorted())
    }

    /**
     * Sends a GET, or a JSON POST when postData is given, and parses the body as a JSON object; a
     * non-2xx status, a body over limit bytes or invalid JSON throws.
     */
    private fun request(url: String, limit: Int, postData: String? = null): JSONObject {
        val connection = URL(url).openConnection() as HttpsURLConnection
        try {
            connection.apply {
                // A 3xx reply is not followed, so it fails the 2xx check below.
                instanceFollowRedirects = false
                connectTimeout = 10_000
                readTimeout = 15_000
                if (postData != null) {
                    val bytes = postData.toByteArray()
                    if (bytes.size > 262_144) error("The report exceeds 256 KiB")
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    setFixedLengthStreamingMode(bytes.size)
                    outputStream.use { it.write(bytes) }
                }
            }
            if (connection.responseCode !in 200..299) error("HTTP ${connection.responseCode}")
            val bytes = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // Checked before writing, so the buffer never exceeds limit: with limit 16384,
                    // 16000 bytes held plus 8192 more throws.
                    if (output.size() + count > limit) error("Server response is too large")
                    output.write(buffer, 0, count)
                }
                output.toByteArray()
            }
            // Kotlin's String(ByteArray) decodes UTF-8.
            return JSONObject(String(bytes))
        } finally {
            // Runs on success and on every thrown error.
            connection.disconnect()
        }
    }

    fun nodes(): JSONArray {
        // The reply must report status 200 and hold 1 to 4096 staticnodes entries.
        val data = request("https://directory.example/api/staticnodes", 2 * 1024 * 1024)
        val nodes = data.getJSONArray("staticnodes")
        check(data.getInt("status") == 200 && nodes.length() in 1..4096) { "Invalid server directory" }
        // add returns false for a repeated sid, which fails the entry check.
        val ids = mutableSetOf<Int>()
        return JSONArray((0 until nodes.length()).map { nodes.getJSONObject(it) }.apply {
            for (node in this) {
                val id = node.getInt("sid")
                val ip = node.getString("ip")
                val location = node.getString("location")
                val hostname = node.getString("hostname")
                check(ip.matches(Regex("[0-9a-fA-F:.]+")) && (ip.contains(':') ||
                    ip.split('.').let { it.size == 4 && it.all { part -> part.toIntOrNull()?.let { value -> value in 0..255 } == true } })) { "Invalid server IP" }
                val address = InetAddress.getByName(ip)
                // The location label "location #sid" must fit 64 UTF-8 bytes ("Paris #12" is 9).
                // The hostname may be empty but is at most 253 letters, digits, dots or hyphens.
                check(id > 0 && ids.add(id) && !address.isAnyLocalAddress && !address.isMulticastAddress &&
                    location.isNotBlank() && location.none(Char::isISOControl) &&
                    "$location #$id".toByteArray().size <= 64 && hostname.length <= 253 &&
                    hostname.matches(Regex("[a-zA-Z0-9.-]*"))) { "Invalid server entry" }
            }
        }.sortedWith(compareBy<JSONObject>({ it.getString("location") }, { it.getInt("sid") })))
    }

    /**
     * Builds the report without sending it; the trimmed description is counted in code points, so
     * an emoji counts once.
     */
    fun report(context: Context, args: JSONObject): JSONObject {
        val description = args.getString("description").trim()
        check(description.isNotEmpty() && description.codePointCount(0, description.length) <= 4000) {
            "Describe the problem in 1–4000 characters"
        }
        val includeRecent = args.getBoolean("includeRecent")
        val status = DnsVpnService.status(context)
        // Opting out keeps the key but empties its list.
        if (!includeRecent) status.put("recent_domains", JSONArray())
        return JSONObject()
            .put("description", description)
            .put("diagnostics", JSONObject()
                .put("schema_version", 1)
                .put("product", "Example DNS")
                .put("version", context.packageManager.getPackageInfo(context.packageName, 0).versionName)
                .put("os", "android")
                .put("architecture", Build.SUPPORTED_ABIS.first())
                .put("collected_at_ms", System.currentTimeMillis())
                .put("recent_domains_included", includeRecent)
                .put("status", status)
                .put("service_error", JSONObject.NULL)
                .put("startup_error_log", JSONObject.NULL))
    }

    /**
     * optInt and optString yield 0 or "" for missing keys, so a receipt lacking any field fails
     * the check.
     */
    fun submitReport(report: JSONObject): JSONObject {
        val data = request("https://reports.example/report/problem_dns.php", 16 * 1024, report.toString())
        check(data.optInt("status") == 200 && data.optInt("forum_id") == 7 &&
            data.optInt("topic_id") > 0 && data.optString("report_id").matches(Regex("[0-9]{14}-[a-fA-F0-9]{32}"))) {
            "The report server did not return a valid receipt"
        }
        return data
    }
}
