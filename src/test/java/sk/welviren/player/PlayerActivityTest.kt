/*
 * Runs PlayerActivity under Robolectric against a MockWebServer Backend, after seeding DeviceStore
 * and MediaCache with a token, a playlist and cached media. The route reads the mutable fill,
 * ticker, emergency and commands fields on every request, so a test can change the server's answer
 * while the activity runs. advance() moves the main looper's clock so timed steps fall due.
 * waitUntil() keeps idling the looper in real time until network answers, which come back from
 * other threads, have been applied. Assertions read the views through ActivityPlayerBinding,
 * store.currentMediaId and the requests recorded by backend.sent.
 */
package sk.welviren.player

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.work.WorkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sk.welviren.player.data.AdItem
import sk.welviren.player.data.ApiClient
import sk.welviren.player.data.DeviceStore
import sk.welviren.player.data.DisplaySettings
import sk.welviren.player.data.MediaCache
import sk.welviren.player.data.SyncItem
import sk.welviren.player.data.SyncPlaylist
import sk.welviren.player.data.Zone
import sk.welviren.player.databinding.ActivityPlayerBinding
import sk.welviren.player.system.HeartbeatService
import sk.welviren.player.system.SignageAdminReceiver
import sk.welviren.player.ui.PlayerActivity

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val store = DeviceStore(app)
    private val cache = MediaCache(app)
    /**
     * The default answer to every programmatic request is no bid, so tests that expect only
     * playlist items and ads rely on it.
     */
    private var fill = json("""{"filled":false,"reason":"NO_BID"}""")
    // No ticker by default: its endless scroll asks for frames, which move Robolectric's clock on.
    private var ticker = json("{}", 500)
    /**
     * A full ticker answer, installed by the ticker and zone tests; its weather, news, nameday and
     * rates values are what the zone test expects in its text views, with news "A" and "B" joined
     * as "A  •  B".
     */
    private val tickerJson = json("""{"items":[],"text":"Správy dňa","enabled":true,"showClock":false,"speed":80,
        "bgColor":"#112233","textColor":"#FFEEDD","weather":"12 °C","news":["A","B"],"nameday":"Ján","rates":"EUR/USD 1.1","updatedAt":null}""")
    /**
     * The default answer carries an alert, so the emergency overlay comes up in any test that
     * leaves this unchanged; the emergency test swaps in a null alert to hide it again.
     */
    private var emergency = json("""{"alert":{"category":"POČASIE","headline":"Búrka","message":"Silný vietor","instruction":"Zostaňte vnútri"}}""")
    /**
     * A raw JSON array returned by the commands call; it is read at request time, so setting it
     * before creating HeartbeatService decides which commands that service gets.
     */
    private var commands = "[]"
    /**
     * Routes by path only, ignoring the method; the heartbeat answer always reports pending
     * commands and playlist version 1, the same version setUp stores.
     */
    private val backend = Backend { req ->
        when (req.path) {
            "/api/v1/device/programmatic/request" -> fill
            "/api/v1/device/ticker" -> ticker
            "/api/v1/device/emergency" -> emergency
            "/api/v1/device/heartbeat" -> json("""{"playlistId":"pl","playlistVersion":1,"hasPendingCommands":true,"serverTime":null}""")
            "/api/v1/device/commands" -> json(commands)
            else -> json("{}")
        }
    }
    /**
     * Listed out of position order (vid1 is 1, img1 is 0, web1 is 2); the first test expects play
     * in position order, img1, vid1, web1, at 5000 ms each.
     */
    private val items = listOf(
        item("vid1", "VIDEO", 1), item("img1", "IMAGE", 0), item("web1", "WEB", 2))

    /**
     * Every item lasts 5000 ms and points at a page on the mock server; for the WEB item the web
     * view loads that URL.
     */
    private fun item(id: String, type: String, position: Int) =
        SyncItem(id, type, position, 5000, null, null, null, null, backend.url("/page/$id"))

    /**
     * Each ad gets campaign "c-<id>", 3000 ms and a frequency of 5; end is the campaign end time,
     * and the ad test expects ad0, which ended in 2020, never to be logged.
     */
    private fun ad(id: String, end: String?) = AdItem("c-$id", id, "IMAGE", 3000, 5, null, end, null, backend.url("/ad"))

    @Before
    fun setUp() {
        // SignageApp.onCreate schedules heartbeat and sync work (see SignageAppTest); cancelling
        // it keeps those workers out of the test, and result.get() blocks until the cancel is
        // done.
        WorkManager.getInstance(app).cancelAllWork().result.get()
        // Must happen before start(), so the activity's calls go to this test's server.
        ApiClient.configure(backend.url())
        store.deviceToken = "tok"
        // Matches the version of the saved playlists and of the heartbeat answer.
        store.playlistVersion = 1
        // Writes bytes into the cache files of the media that play from disk; web1 loads by URL
        // and needs none.
        for (id in listOf("img1", "vid1", "ad0", "ad1")) cache.localFile(id).writeBytes(byteArrayOf(1, 2, 3))
    }

    @After
    fun stop() = backend.server.shutdown()

    private fun start(): Pair<PlayerActivity, ActivityPlayerBinding> {
        // setup() takes the activity through create, start and resume; binding to the existing
        // root view reads the views the activity shows rather than inflating new ones.
        val a = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        return a to ActivityPlayerBinding.bind(a.findViewById(R.id.root))
    }

    /**
     * Both INVISIBLE and GONE count as hidden.
     */
    private fun visible(v: View) = v.visibility == View.VISIBLE

    @Test
    fun onePassPlaysImageVideoAndWebInOrderAndSendsTheLogs() {
        cache.savePlaylist(SyncPlaylist("pl", 1, "LANDSCAPE", items))
        val (_, b) = start()
        // The first item starts only after asynchronous work, such as the programmatic request,
        // has been answered, so the test waits rather than advancing.
        waitUntil { store.currentMediaId == "img1" }
        assertTrue(visible(b.imageView) && !visible(b.playerView) && !visible(b.webView))
        // 5000 ms is img1's duration, after which vid1 takes over.
        advance(5000)
        assertEquals("vid1", store.currentMediaId)
        assertTrue(visible(b.playerView) && !visible(b.imageView))
        advance(5000)
        assertEquals("web1", store.currentMediaId)
        assertTrue(visible(b.webView) && !visible(b.playerView))
        assertEquals(backend.url("/page/web1"), shadowOf(b.webView).lastLoadedUrl)
        // web1's 5000 ms ends the first pass.
        advance(5000)
        // A programmatic request goes out at the start of each pass, so a second one shows that
        // the next pass has begun.
        waitUntil { backend.sent("POST /api/v1/device/programmatic/request").size == 2 }
        // Each turn moves the clock one second, until the new pass reaches img1.
        waitUntil { advance(1000); store.currentMediaId == "img1" }
        // A minute on the clock lets the playback logs be posted.
        advance(60_000)
        // The posts are joined, so the three media ids and the playlist id may arrive spread over
        // several requests.
        waitUntil { backend.sent("POST /api/v1/device/playback-logs").joinToString().let { logs ->
            listOf("img1", "vid1", "web1").all { "\"mediaId\":\"$it\"" in logs } && "\"playlistId\":\"pl\"" in logs } }
    }

    @Test
    fun withoutAPlaylistItWaitsAndLooksAgain() {
        val (_, b) = start()
        // With no playlist saved, the info text shows the waiting message.
        assertEquals(app.getString(R.string.waiting_content), b.infoText.text.toString())
        cache.savePlaylist(SyncPlaylist("pl", 1, "LANDSCAPE", items))
        // The playlist is saved after start, so it only shows up when the activity looks again
        // within these 10 s.
        advance(10_000)
        waitUntil { store.currentMediaId == "img1" }
        // The waiting text is cleared once playback begins.
        assertEquals("", b.infoText.text.toString())
    }

    @Test
    fun aDueAdPlaysBetweenItemsWithItsCampaign() {
        cache.savePlaylist(SyncPlaylist("pl", 1, "LANDSCAPE", items))
        // ad0's end time lies in the past and ad1 has none, so only ad1 is due.
        cache.saveAds(listOf(ad("ad0", "2020-01-01T00:00:00Z"), ad("ad1", null)))
        start()
        // The due ad plays ahead of the first item.
        waitUntil { store.currentMediaId == "ad1" }
        // 3000 ms is the ad's duration, after which img1 follows.
        advance(3000)
        assertEquals("img1", store.currentMediaId)
        advance(60_000)
        // The ad's playback log carries its campaign id.
        waitUntil { backend.sent("POST /api/v1/device/playback-logs").any { "\"campaignId\":\"c-ad1\"" in it } }
        assertTrue(backend.sent("POST /api/v1/device/playback-logs").none { "ad0" in it })
    }

    @Test
    fun aProgrammaticFillPlaysIsConfirmedThenTheItemsFollow() {
        cache.savePlaylist(SyncPlaylist("pl", 1, "LANDSCAPE", items))
        // A filled answer: an image asset on the mock server shown for 4000 ms, with token pop-1
        // to confirm.
        fill = json("""{"filled":true,"token":"pop-1","mediaType":"IMAGE","assetUrl":"${backend.url("/fill.png")}","durationMs":4000}""")
        val (_, b) = start()
        // Waits until the asset has been fetched and the image view is shown.
        waitUntil { backend.sent("GET /fill.png").isNotEmpty() && visible(b.imageView) }
        // While the fill plays, no playlist media id is recorded.
        assertEquals(null, store.currentMediaId)
        advance(4000)
        // After the fill's 4000 ms, exactly one proof-of-play post must carry its token.
        waitUntil { backend.sent("POST /api/v1/device/programmatic/pop").singleOrNull()?.contains("\"token\":\"pop-1\"") == true }
        assertEquals("img1", store.currentMediaId)
    }

    @Test
    fun tickerShowsTextAndColoursAndKeepsThemOnAnError() {
        // Set before start so the first ticker request gets the full answer.
        ticker = tickerJson
        val (_, b) = start()
        waitUntil { b.tickerText.text.toString() == "Správy dňa" }
        assertTrue(visible(b.tickerBar))
        // showClock is false, so the clock stays hidden.
        assertTrue(!visible(b.tickerClock))
        // The "#112233" colour parses with full alpha, giving 0xFF112233.
        assertEquals(0xFF112233.toInt(), (b.tickerBar.background as ColorDrawable).color)
        assertEquals(0xFFFFEEDD.toInt(), b.tickerText.currentTextColor)
        // From now on the ticker call fails with 500.
        ticker = json("{}", 500)
        advance(60_000)
        // Two GETs mean the refresh has hit the failing answer.
        waitUntil { backend.sent("GET /api/v1/device/ticker").size >= 2 }
        // A few milliseconds let the failed response be handled before the checks.
        advance(10)
        // After the error the bar stays up with the old text.
        assertTrue(visible(b.tickerBar))
        assertEquals("Správy dňa", b.tickerText.text.toString())
    }

    @Test
    fun emergencyAlertShowsAndHides() {
        val (_, b) = start()
        // The default emergency answer's alert brings the overlay up.
        waitUntil { visible(b.emergencyOverlay) }
        assertEquals(listOf("POČASIE", "Búrka", "Silný vietor", "Zostaňte vnútri"),
            listOf(b.emCategory, b.emHeadline, b.emMessage, b.emInstruction).map { it.text.toString() })
        emergency = json("""{"alert":null}""")
        // 15 s gives the activity time to poll again and get the null alert.
        advance(15_000)
        waitUntil { !visible(b.emergencyOverlay) }
    }

    @Test
    fun heartbeatServiceSleepWakeAndScreenshotCommands() {
        // The activity is started first so its sleep overlay exists to check.
        val (_, b) = start()
        // Set before the service is created, so its first fetch of commands gets SLEEP and
        // SCREENSHOT.
        commands = """[{"id":"s1","type":"SLEEP","payload":null},{"id":"s2","type":"SCREENSHOT","payload":null}]"""
        // create() runs only the service's onCreate.
        val service = Robolectric.buildService(HeartbeatService::class.java).create()
        waitUntil { backend.sent("POST /api/v1/device/commands/s2/ack").isNotEmpty() }
        // s1 is acknowledged exactly once.
        assertEquals(1, backend.sent("POST /api/v1/device/commands/s1/ack").size)
        waitUntil { backend.sent("POST /api/v1/device/screenshot").isNotEmpty() }
        // The multipart upload names the file screenshot.png with type image/png.
        assertTrue(backend.sent("POST /api/v1/device/screenshot").single().let { "screenshot.png" in it && "image/png" in it })
        // 15 s on the clock lets the activity act on the SLEEP command.
        advance(15_000)
        assertTrue(visible(b.sleepOverlay))
        // The first service is destroyed so that only the new one fetches the WAKE command.
        service.destroy()

        commands = """[{"id":"w1","type":"WAKE","payload":null}]"""
        Robolectric.buildService(HeartbeatService::class.java).create()
        waitUntil { backend.sent("POST /api/v1/device/commands/w1/ack").isNotEmpty() }
        advance(15_000)
        assertTrue(!visible(b.sleepOverlay))
    }

    @Test
    fun zonesAreLaidOverTheScreen() {
        // Eight zones are given; QR, TEXT and the four data zones become overlay views, MEDIA
        // positions the media zone, and CLOCK adds no view.
        cache.saveDisplay(DisplaySettings(listOf(
            Zone("QR", 10, 10, 200, 200, text = "https://example.org/qr"),
            Zone("TEXT", 220, 10, 300, 60, color = "#224466", text = "Vitajte"),
            Zone("WEATHER", 0, 0, 10, 10), Zone("NEWS", 0, 0, 10, 10),
            Zone("NAMEDAY", 0, 0, 10, 10), Zone("RATES", 0, 0, 10, 10),
            Zone("MEDIA", 0, 100, 800, 450), Zone("CLOCK", 0, 0, 10, 10))))
        ticker = tickerJson
        val (_, b) = start()
        val views = (0 until b.zoneOverlay.childCount).map { b.zoneOverlay.getChildAt(it) }
        // Six views: 8 zones minus MEDIA and CLOCK, in the order the zones were given.
        assertEquals(6, views.size)
        // The QR image is set asynchronously, so the test waits for the drawable.
        waitUntil { (views[0] as ImageView).drawable != null }
        assertEquals("Vitajte", (views[1] as TextView).text.toString())
        assertEquals(0xFF224466.toInt(), (views[1].background as ColorDrawable).color)
        // The four data views fill from the ticker answer, with the news items joined by "  •  ".
        waitUntil { views.drop(2).map { (it as TextView).text.toString() } == listOf("12 °C", "A  •  B", "Ján", "EUR/USD 1.1") }
        val media = b.mediaZone.layoutParams as FrameLayout.LayoutParams
        // The MEDIA zone's w, h, x and y (800, 450, 0, 100) become its width, height, left margin
        // and top margin unchanged.
        assertEquals(listOf(800, 450, 0, 100), listOf(media.width, media.height, media.leftMargin, media.topMargin))
    }

    @Test
    fun kioskModeStartsWhenDeviceOwner() {
        // The shadow makes the app's admin receiver the device owner before start, which allows
        // lock task mode.
        val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        shadowOf(dpm).setDeviceOwner(ComponentName(app, SignageAdminReceiver::class.java))
        val (a, _) = start()
        assertTrue(shadowOf(a).isLockTask)
    }
}
