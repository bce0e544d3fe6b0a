package sk.welviren.player.data

import android.content.Context
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** The device's persistent state, kept in SharedPreferences under the properties' names. */
class DeviceStore(context: Context) {

    private val prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE)

    private val text = object : ReadWriteProperty<Any, String?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): String? = prefs.getString(property.name, null)
        override fun setValue(thisRef: Any, property: KProperty<*>, value: String?) =
            prefs.edit().putString(property.name, value).apply()
    }

    var serverUrl by text
    var deviceToken by text
    var screenId by text
    var lastVersion by text
    var currentMediaId by text
    var fcmToken by text

    /** SLEEP or WAKE, as the last display command set it. */
    val displayOverride by text

    /** Paired once a device token is stored. */
    val isPaired: Boolean get() = deviceToken != null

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

    fun setDisplayOverride(mode: String) = prefs.edit().putString("displayOverride", mode).apply()
}
