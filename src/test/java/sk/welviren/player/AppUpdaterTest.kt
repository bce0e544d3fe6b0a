package sk.welviren.player

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sk.welviren.player.system.AppUpdater
import sk.welviren.player.system.SignageAdminReceiver

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {

    private val app = RuntimeEnvironment.getApplication()
    private val apk = "PK-apk-bytes"
    private val backend = Backend { json(apk) }

    @After
    fun stop() = backend.server.shutdown()

    @Test
    fun rebootAsDeviceOwnerElseFallback() {
        var fellBack = false
        AppUpdater.reboot(app) { fellBack = true }
        assertTrue(fellBack)
        val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        shadowOf(dpm).setDeviceOwner(ComponentName(app, SignageAdminReceiver::class.java))
        fellBack = false
        AppUpdater.reboot(app) { fellBack = true }
        assertFalse(fellBack)
    }

    @Test
    fun updateDownloadsANewVersionAndStartsTheInstaller() {
        AppUpdater.updateApp(app, backend.url("/app.apk"), "1.3.0")
        assertTrue(backend.seen.isEmpty())
        assertNull(shadowOf(app).nextStartedActivity)

        AppUpdater.updateApp(app, backend.url("/app.apk"), "1.4.0")
        assertEquals(apk, app.cacheDir.resolve("updates/update.apk").readText())
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://sk.welviren.player.fileprovider/updates/update.apk", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
