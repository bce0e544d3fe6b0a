package sk.welviren.player.ui

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import sk.welviren.player.R
import sk.welviren.player.data.AdItem
import sk.welviren.player.data.DeviceStore
import sk.welviren.player.data.DisplaySettings
import sk.welviren.player.data.MediaCache
import sk.welviren.player.data.PlaybackLogItem
import sk.welviren.player.data.ProgFillResponse
import sk.welviren.player.data.SyncItem
import sk.welviren.player.data.Zone
import sk.welviren.player.databinding.ActivityPlayerBinding
import sk.welviren.player.system.HeartbeatService
import sk.welviren.player.system.KioskManager

/**
 * The player screen: plays the cached playlist with ads and programmatic fills between, and
 * overlays the ticker, zones, emergency alerts and the sleep screen.
 */
class PlayerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPlayerBinding
    private lateinit var store: DeviceStore
    private lateinit var cache: MediaCache
    private lateinit var player: ExoPlayer
    private val handler = Handler(Looper.getMainLooper())
    private val http = OkHttpClient()
    private val logs = mutableListOf<PlaybackLogItem>()
    private val adPlayedAt = mutableMapOf<String, Long>()
    private val fillZones = mutableListOf<Pair<Zone, TextView>>()
    private var zonesShown: DisplaySettings? = null
    private var playlistId: String? = null
    private var ads = emptyList<AdItem>()
    private var scroll: ObjectAnimator? = null

    /** Bumped by every pass; work scheduled by an older pass stops when it sees a newer one. */
    var generation = 0
        private set

    private val token: String get() = store.deviceToken.orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        instance = WeakReference(this)
        store = DeviceStore(this)
        cache = MediaCache(this)
        player = ExoPlayer.Builder(this).build()
        binding.playerView.player = player
        KioskManager.enable(this)
        HeartbeatService.start(this)
        nextPass()
        lifecycleScope.launch {
            while (isActive) {
                refreshTicker()
                refreshFillZones()
                flushLogs()
                delay(60_000)
            }
        }
        lifecycleScope.launch {
            while (isActive) {
                binding.sleepOverlay.visibility = if (store.displayOverride == "SLEEP") View.VISIBLE else View.GONE
                binding.tickerClock.text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
                showEmergency()
                delay(15_000)
            }
        }
    }

    override fun onDestroy() {
        generation++
        handler.removeCallbacksAndMessages(null)
        scroll?.cancel()
        player.release()
        if (instance?.get() === this) instance = null
        super.onDestroy()
    }

    // ---------- playback ----------

    /** One pass over the saved playlist, opened by a programmatic-eligible slot. */
    private fun nextPass() {
        val gen = ++generation
        applyZones()
        val playlist = cache.loadPlaylist()
        playlistId = playlist?.id
        ads = cache.loadAds()
        val items = playlist?.items.orEmpty().sortedBy { it.position }
            .filter { it.type == "WEB" || cache.isCached(it.mediaId) }
        if (items.isEmpty()) {
            showOnly(null)
            binding.infoText.setText(R.string.waiting_content)
            later(gen, 10_000) { nextPass() }
            return
        }
        binding.infoText.text = ""
        lifecycleScope.launch { fetchProgrammaticAd(gen, items, token) }
    }

    fun playProgrammaticAd(fill: ProgFillResponse, items: List<SyncItem>, gen: Int) {
        val url = fill.assetUrl.orEmpty()
        val duration = fill.durationMs ?: 10_000
        if (fill.mediaType == "VIDEO") showVideo(Uri.parse(url))
        else lifecycleScope.launch {
            val bmp = withContext(Dispatchers.IO) {
                runCatching { http.newCall(Request.Builder().url(url).build()).execute()
                    .use { BitmapFactory.decodeStream(it.body!!.byteStream()) } }.getOrNull()
            }
            if (gen == generation) showImage(bmp, false)
        }
        log(null, duration)
        later(gen, duration) {
            fill.token?.let { t -> lifecycleScope.launch { confirmPop(token, t) } }
            playItemNow(items, gen)
        }
    }

    fun playItemNow(items: List<SyncItem>, gen: Int) = playAt(items, 0, gen)

    private fun playAt(items: List<SyncItem>, index: Int, gen: Int) {
        if (gen != generation) return
        val ad = dueAd()
        if (ad != null) {
            adPlayedAt[ad.mediaId] = System.currentTimeMillis()
            show(ad.type, ad.mediaId, ad.downloadUrl, null)
            log(ad.mediaId, ad.durationMs, ad.campaignId)
            later(gen, ad.durationMs) { playAt(items, index, gen) }
            return
        }
        if (index >= items.size) return nextPass()
        val item = items[index]
        show(item.type, item.mediaId, item.downloadUrl, item.transition)
        log(item.mediaId, item.durationMs)
        later(gen, item.durationMs) { playAt(items, index + 1, gen) }
    }

    /** A cached ad inside its time window that has not played in its last frequencyMin minutes. */
    private fun dueAd(): AdItem? {
        val now = System.currentTimeMillis()
        fun time(s: String?, open: Long) = s?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: open
        return ads.firstOrNull { ad ->
            cache.isCached(ad.mediaId) && time(ad.startTime, Long.MIN_VALUE) <= now && now <= time(ad.endTime, Long.MAX_VALUE) &&
                adPlayedAt[ad.mediaId]?.let { now - it >= ad.frequencyMin * 60_000L } != false
        }
    }

    private fun show(type: String, mediaId: String, url: String, transition: String?) {
        store.currentMediaId = mediaId
        when (type) {
            "VIDEO" -> showVideo(Uri.fromFile(cache.localFile(mediaId)))
            "WEB" -> {
                showOnly(binding.webView)
                binding.webView.loadUrl(url)
            }
            else -> showImage(BitmapFactory.decodeFile(cache.localFile(mediaId).path), transition == "FADE")
        }
    }

    private fun showVideo(uri: Uri) {
        showOnly(binding.playerView)
        player.setMediaItem(MediaItem.fromUri(uri))
        player.prepare()
        player.play()
    }

    private fun showImage(bmp: Bitmap?, fade: Boolean) {
        val current = binding.imageView
        val next = binding.imageViewNext
        if (!fade || current.visibility != View.VISIBLE) {
            current.setImageBitmap(bmp)
            showOnly(current)
            return
        }
        next.setImageBitmap(bmp)
        next.alpha = 0f
        next.visibility = View.VISIBLE
        next.animate().alpha(1f).setDuration(800).withEndAction {
            current.setImageBitmap(bmp)
            next.visibility = View.GONE
        }.start()
    }

    /** Only the active media view shows; the player stops when video leaves the screen. */
    private fun showOnly(active: View?) {
        with(binding) {
            for (v in listOf(imageView, imageViewNext, playerView, webView))
                v.visibility = if (v === active) View.VISIBLE else View.GONE
        }
        if (active !== binding.playerView) player.stop()
    }

    private fun later(gen: Int, delayMs: Int, action: () -> Unit) {
        handler.postDelayed({ if (gen == generation) action() }, delayMs.toLong())
    }

    // ---------- playback logs ----------

    private fun log(mediaId: String?, durationMs: Int, campaignId: String? = null) {
        logs += PlaybackLogItem(mediaId, playlistId, Instant.now().toString(), durationMs, campaignId)
    }

    /** Sends the batch; on failure it stays for the next try. */
    private suspend fun flushLogs() {
        if (logs.isEmpty()) return
        val batch = logs.toList()
        try {
            sendPlaybackLogs(token, batch)
            logs.subList(0, batch.size).clear()
        } catch (_: Exception) {}
    }

    // ---------- ticker, emergency, zones ----------

    private suspend fun refreshTicker() {
        try {
            val t = refreshTickerResponse(token)
            val bg = Color.parseColor(t.bgColor)
            val fg = Color.parseColor(t.textColor)
            with(binding) {
                tickerBar.visibility = if (t.enabled) View.VISIBLE else View.GONE
                tickerBar.setBackgroundColor(bg)
                tickerAccent.setBackgroundColor(fg)
                tickerText.setTextColor(fg)
                tickerClock.setTextColor(fg)
                tickerClock.visibility = if (t.showClock) View.VISIBLE else View.GONE
                tickerText.text = t.text
                tickerText.layoutParams.width = tickerText.paint.measureText(t.text).toInt() + 1
                tickerText.requestLayout()
                tickerScroll.post { startScroll(t.speed) }
            }
        } catch (_: Exception) {}
    }

    /** Moves the text from the right edge of tickerScroll until it has left on the left, at [speed] px/s. */
    private fun startScroll(speed: Int) {
        scroll?.cancel()
        val from = binding.tickerScroll.width.toFloat()
        val to = -binding.tickerText.layoutParams.width.toFloat()
        scroll = ObjectAnimator.ofFloat(binding.tickerText, View.TRANSLATION_X, from, to).apply {
            duration = ((from - to) * 1000 / speed.coerceAtLeast(1)).toLong()
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }
    }

    private suspend fun showEmergency() {
        val alert = try { fetchEmergencyAlert(token) } catch (_: Exception) { return }
        with(binding) {
            emergencyOverlay.visibility = if (alert != null) View.VISIBLE else View.GONE
            if (alert == null) return
            emCategory.text = alert.category
            emHeadline.text = alert.headline
            emMessage.text = alert.message
            emInstruction.text = alert.instruction
        }
    }

    /** Lays the zones of the last synced display settings over the screen, when they changed. */
    private fun applyZones() {
        val display = cache.loadDisplay()
        if (display == zonesShown) return
        zonesShown = display
        binding.zoneOverlay.removeAllViews()
        fillZones.clear()
        binding.mediaZone.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        for (zone in display?.zones.orEmpty()) {
            val place = FrameLayout.LayoutParams(zone.w, zone.h).apply { leftMargin = zone.x; topMargin = zone.y }
            when (zone.type) {
                "MEDIA" -> binding.mediaZone.layoutParams = place
                "QR" -> ImageView(this).also {
                    binding.zoneOverlay.addView(it, place)
                    lifecycleScope.launch { loadZoneQr(this@PlayerActivity, zone, it) }
                }
                "TEXT", "WEATHER", "NEWS", "NAMEDAY", "RATES" -> TextView(this).also {
                    it.text = zone.text
                    it.setTextColor(Color.WHITE)
                    zone.color?.let { c -> runCatching { it.setBackgroundColor(Color.parseColor(c)) } }
                    binding.zoneOverlay.addView(it, place)
                    if (zone.type != "TEXT") fillZones += zone to it
                }
            }
        }
        if (fillZones.isNotEmpty()) lifecycleScope.launch { refreshFillZones() }
    }

    private suspend fun refreshFillZones() {
        if (fillZones.isEmpty()) return
        val t = try { fetchTickerForFillZones(token) } catch (_: Exception) { return }
        for ((zone, view) in fillZones) view.text = when (zone.type) {
            "WEATHER" -> t.weather
            "NEWS" -> t.news.joinToString("  •  ")
            "NAMEDAY" -> t.nameday
            else -> t.rates
        }
    }

    /** QR bitmap for a zone, or null where ZXing fails. */
    fun makeQr(text: String, size: Int): Bitmap? = runCatching { PairingActivity.makeQr(text, size) }.getOrNull()

    // ---------- screenshot ----------

    /** Draws the screen into a bitmap and uploads it; a failure is ignored. */
    fun captureAndUpload() {
        val root = binding.root
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        lifecycleScope.launch(Dispatchers.IO) { runCatching { uploadBitmapScreenshot(token, bmp) } }
    }

    companion object {
        var instance: WeakReference<PlayerActivity>? = null
    }
}
