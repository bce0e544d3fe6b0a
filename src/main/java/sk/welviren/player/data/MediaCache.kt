package sk.welviren.player.data

import android.content.Context
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.ParameterizedType
import java.security.MessageDigest

/** Caches downloaded media files locally and persists the latest playlist and ads. */
class MediaCache(context: Context) {

    private val mediaDir = File(context.filesDir, "media").apply { mkdirs() }
    private val playlistFile = File(context.filesDir, "playlist.json")
    private val adsFile = File(context.filesDir, "ads.json")
    private val displayFile = File(context.filesDir, "display.json")
    private val http = OkHttpClient()
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val adapter: JsonAdapter<SyncPlaylist> = moshi.adapter(SyncPlaylist::class.java)
    private val adsType: ParameterizedType = Types.newParameterizedType(List::class.java, AdItem::class.java)
    private val adsAdapter: JsonAdapter<List<AdItem>> = moshi.adapter<List<AdItem>>(adsType)
    private val displayAdapter: JsonAdapter<DisplaySettings> = moshi.adapter(DisplaySettings::class.java)

    fun localFile(mediaId: String): File {
        val file = File(mediaDir, mediaId)
        // The trailing separator makes the check reject the media directory itself and sibling
        // directories whose names only share its prefix, such as "media2".
        require(file.canonicalPath.startsWith(mediaDir.canonicalPath + File.separator)) {
            "Media id resolves outside the media directory"
        }
        return file
    }

    /**
     * An id that escapes the media directory counts as not cached rather than throwing.
     */
    fun isCached(mediaId: String): Boolean = runCatching { localFile(mediaId).exists() }.getOrDefault(false)

    /** Downloads one playlist item if missing; WEB items need no download. Returns false on failure. */
    fun ensureDownloaded(item: SyncItem): Boolean {
        if (item.type == "WEB") return true
        return download(item.mediaId, item.downloadUrl, item.checksum)
    }

    fun ensureAdDownloaded(item: AdItem): Boolean = download(item.mediaId, item.downloadUrl, item.checksum)

    private fun download(mediaId: String, url: String, checksum: String?): Boolean {
        val file = runCatching { localFile(mediaId) }.getOrNull() ?: return false
        // An existing file is trusted without re-checking its checksum: it gets its final name only
        // once it is complete and verified, so a write cut off by a crash never stands there.
        if (file.exists()) return true
        val part = File(file.path + ".part")
        return try {
            val req = Request.Builder().url(url).build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return false
                FileOutputStream(part).use { out -> resp.body?.byteStream()?.copyTo(out) }
            }
            // A null checksum skips verification; a mismatch deletes the file so the next call
            // downloads it again.
            if (checksum != null && sha256(part) != checksum) {
                part.delete()
                return false
            }
            part.renameTo(file)
        } catch (e: Exception) {
            // Removes a partly written file; one left by a crash is overwritten by the next call
            // or pruned.
            if (part.exists()) part.delete()
            false
        }
    }

    fun saveAds(ads: List<AdItem>) {
        adsFile.writeText(adsAdapter.toJson(ads))
    }

    fun loadAds(): List<AdItem> {
        if (!adsFile.exists()) return emptyList()
        // Missing or unparsable ads read as an empty list, never as an error.
        return runCatching { adsAdapter.fromJson(adsFile.readText()) }.getOrNull() ?: emptyList()
    }

    fun saveDisplay(display: DisplaySettings) {
        displayFile.writeText(displayAdapter.toJson(display))
    }

    fun loadDisplay(): DisplaySettings? =
        runCatching { displayAdapter.fromJson(displayFile.readText()) }.getOrNull()

    /** Removes cached files whose names are not in [keepIds]. */
    fun pruneExcept(keepIds: Set<String>) {
        // Any file whose name is not in keepIds is deleted, so an empty set clears the whole
        // cache.
        mediaDir.listFiles()?.forEach { f ->
            if (f.name !in keepIds) f.delete()
        }
    }

    fun savePlaylist(playlist: SyncPlaylist) {
        playlistFile.writeText(adapter.toJson(playlist))
    }

    fun loadPlaylist(): SyncPlaylist? {
        if (!playlistFile.exists()) return null
        // A corrupt playlist file reads as null, the same as no saved playlist.
        return runCatching { adapter.fromJson(playlistFile.readText()) }.getOrNull()
    }

    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(8192)
            var read = input.read(buf)
            while (read > 0) {
                md.update(buf, 0, read)
                read = input.read(buf)
            }
        }
        // Lowercase hex, two digits per byte: 32 bytes give a 64-character string.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
