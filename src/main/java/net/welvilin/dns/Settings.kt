/*
 * Keeps the DNS config as JSON text in private shared preferences. When nothing is saved, it falls
 * back to the native default.
 */
package net.welvilin.dns

import android.content.Context
import android.os.Build

import org.json.JSONObject

object Settings {
    fun load(context: Context): JSONObject {
        val saved = context.getSharedPreferences("dns", Context.MODE_PRIVATE)
            .getString("config", null)
        return JSONObject(saved ?: NativeCore.defaultConfig())
    }

    fun save(context: Context, config: JSONObject) {
        // Only the text returned by validate is stored.
        val validated = validate(config)
        check(
            context.getSharedPreferences("dns", Context.MODE_PRIVATE)
                .edit().putString("config", validated).commit(),
        ) { "Could not save DNS settings" }
    }

    fun validate(config: JSONObject): String {
        // An applications list is rejected below Android 10, matching the android_capabilities
        // flag in MainActivity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && (config.optJSONArray("applications")?.length() ?: 0) != 0) {
            error("App selection requires Android 10 or later")
        }
        // Throws, or returns the config text that save stores.
        return NativeCore.validate(config.toString())
    }
}
