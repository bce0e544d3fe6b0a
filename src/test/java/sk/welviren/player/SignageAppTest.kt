package sk.welviren.player

import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sk.welviren.player.data.ApiClient
import sk.welviren.player.data.DeviceStore

@RunWith(RobolectricTestRunner::class)
class SignageAppTest {

    @Test
    fun startResetsCrashCountOnNewVersionRestoresServerAndSchedulesWork() {
        val app = RuntimeEnvironment.getApplication() as SignageApp
        val store = DeviceStore(app)
        store.lastVersion = "1.2.0"
        store.crashCount = 3
        store.serverUrl = "127.0.0.1:3005"
        app.onCreate()
        assertEquals(0, store.crashCount)
        assertEquals("1.3.0", store.lastVersion)
        assertEquals("http://127.0.0.1:3005/api/v1/", ApiClient.currentBaseUrl())
        val wm = WorkManager.getInstance(app)
        for (name in listOf("heartbeat", "sync"))
            // single() also asserts that each unique name has exactly one work item.
            assertFalse(name, wm.getWorkInfosForUniqueWork(name).get().single().state.isFinished)

        // Same version: crashes counted so far stay.
        store.crashCount = 2
        app.onCreate()
        assertEquals(2, store.crashCount)
    }
}
