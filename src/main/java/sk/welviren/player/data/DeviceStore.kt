package sk.welviren.player.data

import android.content.Context

/** The device's persistent state, kept in SharedPreferences. */
class DeviceStore(context: Context) {

    private val prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE)

    private fun put(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    var serverUrl: String?
        get() = prefs.getString("serverUrl", null)
        set(value) = put("serverUrl", value)

    var deviceToken: String?
        get() = prefs.getString("deviceToken", null)
        set(value) = put("deviceToken", value)

    var screenId: String?
        get() = prefs.getString("screenId", null)
        set(value) = put("screenId", value)

    /** Paired once a device token is stored. */
    val isPaired: Boolean get() = deviceToken != null

    var lastVersion: String?
        get() = prefs.getString("lastVersion", null)
        set(value) = put("lastVersion", value)

    var currentMediaId: String?
        get() = prefs.getString("currentMediaId", null)
        set(value) = put("currentMediaId", value)

    var fcmToken: String?
        get() = prefs.getString("fcmToken", null)
        set(value) = put("fcmToken", value)

    var crashCount: Int
        get() = prefs.getInt("crashCount", 0)
        set(value) = prefs.edit().putInt("crashCount", value).apply()

    /** Written synchronously: the crash handler kills the process right after. */
    fun incrementCrashCount() {
        prefs.edit().putInt("crashCount", crashCount + 1).commit()
    }

    /** Version of the last saved playlist; -1 before the first sync. */
    var playlistVersion: Int
        get() = prefs.getInt("playlistVersion", -1)
        set(value) = prefs.edit().putInt("playlistVersion", value).apply()

    /** SLEEP or WAKE, as the last display command set it. */
    val displayOverride: String? get() = prefs.getString("displayOverride", null)

    fun setDisplayOverride(mode: String) = put("displayOverride", mode)
}
