package sk.welviren.player.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import sk.welviren.player.data.ApiClient
import sk.welviren.player.data.DeviceStore
import sk.welviren.player.data.DisplaySettings
import sk.welviren.player.data.MediaCache

/**
 * Pulls the playlist, ads and display settings, downloads their media and saves them once every
 * file is in; a failed call or download retries and leaves the saved playlist as it was.
 */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val store = DeviceStore(applicationContext)
        val tok = store.deviceToken ?: return Result.success()
        val cache = MediaCache(applicationContext)
        return try {
            val res = ApiClient.api.sync(tok)
            val items = res.playlist?.items.orEmpty()
            if (!items.all { cache.ensureDownloaded(it) } || !res.ads.all { cache.ensureAdDownloaded(it) })
                return Result.retry()
            res.playlist?.let {
                cache.savePlaylist(it)
                store.playlistVersion = it.version
            }
            cache.saveAds(res.ads)
            cache.saveDisplay(res.display ?: DisplaySettings())
            cache.pruneExcept((items.map { it.mediaId } + res.ads.map { it.mediaId }).toSet())
            Result.success()
        } catch (_: Exception) { Result.retry() }
    }
}
