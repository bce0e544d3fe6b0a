package sk.welviren.player.work

import android.content.Context
import android.os.StatFs
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import sk.welviren.player.BuildConfig
import sk.welviren.player.data.ApiClient
import sk.welviren.player.data.DeviceStore
import sk.welviren.player.data.HeartbeatRequest
import sk.welviren.player.system.AppUpdater

/**
 * Health ping. Reports free media storage, the current media, the push token and the crash
 * count; enqueues a sync when the playlist version changed and runs pending device commands.
 */
class HeartbeatWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val store = DeviceStore(applicationContext)
        val tok = store.deviceToken ?: return Result.success()
        return try {
            // Free bytes where the items are cached (filesDir).
            val free = StatFs(applicationContext.filesDir.absolutePath).availableBytes
            val res = ApiClient.api.heartbeat(tok, HeartbeatRequest(
                BuildConfig.VERSION_NAME,
                free, store.currentMediaId, store.fcmToken, store.crashCount))
            if (res.playlistVersion != store.playlistVersion)
                WorkManager.getInstance(applicationContext).enqueue(
                    OneTimeWorkRequestBuilder<SyncWorker>().build())
            if (res.hasPendingCommands) {
                // Execute each command, then ack it; a failed ack is ignored.
                ApiClient.api.commands(tok).forEach { c ->
                    when (c.type) {
                        "FORCE_SYNC" -> WorkManager.getInstance(applicationContext).enqueue(
                            OneTimeWorkRequestBuilder<SyncWorker>().build())
                        "CLEAR_CACHE" -> { /* acknowledged only */ }
                        "RESTART" -> { /* acknowledged only */ }
                        "REBOOT" -> AppUpdater.reboot(applicationContext) {}
                        // UPDATE_APP: payload {url, version}
                        "UPDATE_APP" -> {
                            val url = c.payload?.get("url") as? String
                            val ver = c.payload?.get("version") as? String
                            if (!url.isNullOrBlank())
                                AppUpdater.updateApp(applicationContext, url, ver)
                        }
                    }
                    runCatching { ApiClient.api.ackCommand(tok, c.id) }
                }
            }
            Result.success()
        } catch (_: Exception) { Result.retry() }
    }
}
