package sk.welviren.player

import android.app.Activity
import android.app.Service
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.ui.PlayerView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sk.welviren.player.data.DeviceStore

/**
 * Runs the app as a screen would, under Robolectric; not a test (the test command leaves it out).
 * Starts the launcher activity (with the serverUrl and pairingCode extras when given), opens the
 * activities and services that the app starts, runs the main looper and WorkManager's work in real
 * time for -Dseconds, and prints what the screen shows every 5 s:
 *   mvn -B test -Dtest=DeviceRun -DserverUrl=http://127.0.0.1:8080 -DpairingCode=DEMO42 -Dseconds=90
 */
@RunWith(RobolectricTestRunner::class)
class DeviceRun {

    @Suppress("UNCHECKED_CAST")
    private fun <T> type(name: String) = Class.forName(name) as Class<T>

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        System.getProperty("serverUrl")?.let { launch.putExtra("serverUrl", it) }
        System.getProperty("pairingCode")?.let { launch.putExtra("pairingCode", it) }
        var screen: Activity = Robolectric.buildActivity(type<Activity>(launch.component!!.className), launch).setup().get()
        val started = System.currentTimeMillis()
        val clock = SystemClock.uptimeMillis()
        val seconds = (System.getProperty("seconds") ?: "60").toLong()
        var nextPrint = started
        while (System.currentTimeMillis() < started + seconds * 1000) {
            val behind = clock + System.currentTimeMillis() - started - SystemClock.uptimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(behind.coerceAtLeast(0)))
            shadowOf(app).nextStartedActivity?.let {
                screen = Robolectric.buildActivity(type<Activity>(it.component!!.className), it).setup().get()
            }
            shadowOf(app).nextStartedService?.let {
                Robolectric.buildService(type<Service>(it.component!!.className), it).create().startCommand(0, 1)
            }
            if (System.currentTimeMillis() >= nextPrint) {
                val out = StringBuilder("[${(System.currentTimeMillis() - started) / 1000} s] ${screen.javaClass.simpleName}")
                    .append(", current media: ").append(DeviceStore(app).currentMediaId).append('\n')
                describe(screen.window.decorView, out, 1)
                println(out)
                nextPrint += 5000
            }
            Thread.sleep(20)
        }
    }

    /** Each shown view with an id or content: its id, its text, the URL or item it plays. */
    private fun describe(v: View, out: StringBuilder, depth: Int) {
        if (!v.isShown) return
        val name = if (v.id > 0) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        val content = when (v) {
            is TextView -> v.text.takeIf { it.isNotBlank() }?.let { "\"$it\"" }
            is WebView -> shadowOf(v).lastLoadedUrl
            is ImageView -> if (v.drawable != null) "(image)" else null
            is PlayerView -> v.player?.currentMediaItem?.localConfiguration?.uri?.toString()
            else -> null
        }
        if (name != null || content != null)
            out.append("  ".repeat(depth)).append(name ?: v.javaClass.simpleName).append(' ').append(content ?: "").append('\n')
        if (v is ViewGroup && v !is PlayerView) for (i in 0 until v.childCount) describe(v.getChildAt(i), out, depth + 1)
    }
}
