/*
 * Calls SyncWorker's and HeartbeatWorker's doWork directly, through runBlocking and
 * workerParams(), against a Backend whose sync answer holds one IMAGE item and one ad, both served
 * the same four bytes. Tests change the checksum, slowMedia and heartbeat fields before calling,
 * and the route reads them per request. Results are checked in MediaCache, DeviceStore, the
 * requests sent and the SyncWorker work enqueued.
 */
package sk.welviren.player

import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sk.welviren.player.data.ApiClient
import sk.welviren.player.data.DeviceStore
import sk.welviren.player.data.MediaCache
import sk.welviren.player.data.SyncPlaylist
import sk.welviren.player.work.HeartbeatWorker
import sk.welviren.player.work.SyncWorker

@RunWith(RobolectricTestRunner::class)
class WorkersTest {

    private val app = RuntimeEnvironment.getApplication()
    private val store = DeviceStore(app)
    private val cache = MediaCache(app)
    /**
     * Four bytes, matching the sync answer's fileSize "4".
     */
    private val image = byteArrayOf(1, 2, 3, 4)
    /**
     * The hex SHA-256 of the image, so the downloads verify unless a test changes it.
     */
    private var checksum = sha256(image)
    private var slowMedia = false
    private var heartbeat = json("""{"playlistId":"p1","playlistVersion":7,"hasPendingCommands":true,"serverTime":null}""")
    /**
     * Download URLs are resolved against the request URL, so they point at this server's port.
     * With slowMedia, the media bodies come one byte per 500 ms, so the 4 bytes take about 2 s.
     */
    private val backend = Backend { req ->
        when (req.path) {
            "/api/v1/device/sync" -> json("""{"playlist":{"id":"p1","version":7,"orientation":"LANDSCAPE","items":[
                {"mediaId":"m1","type":"IMAGE","position":0,"durationMs":5000,"transition":null,"checksum":"$checksum",
                 "fileSize":"4","mimeType":"image/png","downloadUrl":"${req.requestUrl!!.resolve("/media/m1")}"}]},
                "ads":[{"campaignId":"c1","mediaId":"a1","type":"IMAGE","durationMs":3000,"frequencyMin":5,
                 "startTime":null,"endTime":null,"checksum":null,"downloadUrl":"${req.requestUrl!!.resolve("/media/a1")}"}],
                "display":{"zones":[{"type":"TEXT","x":0,"y":0,"w":100,"h":50,"text":"Vitajte"}]},
                "nextSyncAfterSeconds":60,"serverTime":null}""")
            "/media/m1", "/media/a1" -> json("").setBody(okio.Buffer().write(image))
                .apply { if (slowMedia) throttleBody(1, 500, java.util.concurrent.TimeUnit.MILLISECONDS) }
            "/api/v1/device/heartbeat" -> heartbeat
            "/api/v1/device/commands" -> json("""[{"id":"c1","type":"FORCE_SYNC","payload":null},{"id":"c2","type":"CLEAR_CACHE","payload":null}]""")
            else -> json("{}")
        }
    }

    @Before
    fun setUp() {
        // Cancelled work still appears by tag, which is why syncsEnqueued leaves it out.
        WorkManager.getInstance(app).cancelAllWork().result.get()
        ApiClient.configure(backend.url())
        store.deviceToken = "tok"
    }

    @After
    fun stop() = backend.server.shutdown()

    /**
     * Counts the work tagged with SyncWorker's class name that is not cancelled, so work cancelled
     * in setUp does not count.
     */
    private fun syncsEnqueued() = WorkManager.getInstance(app).getWorkInfosByTag(SyncWorker::class.java.name).get()
        .count { it.state != WorkInfo.State.CANCELLED }

    @Test
    fun syncDownloadsAndSavesEverythingAndPrunesStaleFiles() {
        // "old" is not in the sync answer, so the sync should remove it.
        cache.localFile("old").writeText("stale")
        assertEquals(Result.success(), runBlocking { SyncWorker(app, workerParams()).doWork() })
        assertEquals(7, cache.loadPlaylist()!!.version)
        assertEquals(7, store.playlistVersion)
        assertTrue(cache.isCached("m1") && cache.isCached("a1"))
        assertFalse(cache.isCached("old"))
        // The single ad from the answer, campaign c1.
        assertEquals("c1", cache.loadAds().single().campaignId)
        assertEquals("Vitajte", cache.loadDisplay()!!.zones.single().text)
    }

    @Test
    fun syncWithABadChecksumRetriesAndKeepsTheOldPlaylist() {
        val old = SyncPlaylist("p0", 3, "LANDSCAPE", emptyList())
        cache.savePlaylist(old)
        // 64 zeros never match the image's SHA-256, so the download fails verification.
        checksum = "0".repeat(64)
        assertEquals(Result.retry(), runBlocking { SyncWorker(app, workerParams()).doWork() })
        // The failed sync keeps the old playlist, caches no m1 and records no new version, so the
        // version read back is -1 rather than 7.
        assertEquals(old, cache.loadPlaylist())
        assertFalse(cache.isCached("m1"))
        assertEquals(-1, store.playlistVersion)
    }

    @Test
    fun mediaIsCachedOnlyOnceItsWholeFileIsIn() {
        slowMedia = true
        // Runs on its own thread so the test can look at the cache while the throttled download is
        // still under way.
        val sync = Thread { runBlocking { SyncWorker(app, workerParams()).doWork() } }.apply { start() }
        // A media file with bytes shows that the download has started but not finished.
        waitUntil { app.filesDir.resolve("media").listFiles()!!.any { it.length() > 0 } }
        // A partly written file does not count as cached.
        assertFalse(cache.isCached("m1"))
        sync.join()
        assertTrue(cache.isCached("m1") && cache.isCached("a1"))
    }

    @Test
    fun heartbeatRunsAndAcksPendingCommands() {
        // Equal to the heartbeat's version 7, so the version gives no reason to sync; the one sync
        // expected comes with the FORCE_SYNC command pending.
        store.playlistVersion = 7
        assertEquals(Result.success(), runBlocking { HeartbeatWorker(app, workerParams()).doWork() })
        // The heartbeat body reports the app version, 1.3.0.
        assertTrue(backend.sent("POST /api/v1/device/heartbeat").single().contains("\"appVersion\":\"1.3.0\""))
        assertEquals(1, syncsEnqueued())
        // Each fetched command is acknowledged exactly once.
        assertEquals(1, backend.sent("POST /api/v1/device/commands/c1/ack").size)
        assertEquals(1, backend.sent("POST /api/v1/device/commands/c2/ack").size)
    }

    @Test
    fun heartbeatSyncsOnANewVersionAndRetriesWhenItFails() {
        // Version 6 against the heartbeat's 7, with no pending commands, so the single sync comes
        // from the version change.
        store.playlistVersion = 6
        heartbeat = json("""{"playlistId":"p1","playlistVersion":7,"hasPendingCommands":false,"serverTime":null}""")
        assertEquals(Result.success(), runBlocking { HeartbeatWorker(app, workerParams()).doWork() })
        assertEquals(1, syncsEnqueued())
        // A 500 heartbeat makes the worker ask for a retry.
        heartbeat = json("{}", 500)
        assertEquals(Result.retry(), runBlocking { HeartbeatWorker(app, workerParams()).doWork() })
    }

    @Test
    fun mediaCacheRefusesEscapingIdsAndReadsACorruptPlaylistAsNone() {
        // An id that climbs out of the media folder makes localFile throw.
        assertTrue(runCatching { cache.localFile("../playlist.json") }.isFailure)
        // isCached answers false for such an id rather than throwing.
        assertFalse(cache.isCached("../../shared_prefs"))
        app.filesDir.resolve("playlist.json").writeText("{not json")
        // A playlist file that does not parse reads back as null.
        assertNull(cache.loadPlaylist())
    }
}
