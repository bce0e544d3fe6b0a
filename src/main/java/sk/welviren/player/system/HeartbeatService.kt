/*
 * Runs a foreground service that sends a status heartbeat to the server every 45 seconds and
 * carries out any remote commands it gets back. A coroutine on the IO dispatcher is started in
 * onCreate and cancelled in onDestroy. Each tick posts the app version, free disk space and stored
 * device state. The response decides whether a SyncWorker is enqueued and whether pending commands
 * are fetched. Commands that touch the UI are posted to the main looper for PlayerActivity, while
 * display overrides are written to DeviceStore.
 */
package sk.welviren.player.system

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.StatFs

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import sk.welviren.player.BuildConfig
import sk.welviren.player.data.ApiClient
import sk.welviren.player.data.DeviceStore
import sk.welviren.player.data.HeartbeatRequest
import sk.welviren.player.ui.PlayerActivity
import sk.welviren.player.work.SyncWorker

class HeartbeatService : Service() {
    private val scope = CoroutineScope(Dispatchers.IO)
    private var job: Job? = null

    override fun onCreate() {
        super.onCreate()
        // Called straight away in onCreate because a service launched with startForegroundService
        // must enter the foreground soon or the system stops it.
        startForeground(NOTIF_ID, buildNotification())
        job = scope.launch {
            val store = DeviceStore(applicationContext)
            while (isActive) {
                sendHeartbeat(store)
                // The wait starts after sendHeartbeat returns, so one cycle takes 45 seconds plus
                // however long the requests took.
                delay(45_000)
            }
        }
    }

    private suspend fun sendHeartbeat(store: DeviceStore) {
        // Without a stored device token the tick sends nothing, and the loop simply tries again on
        // the next cycle.
        val token = store.deviceToken ?: return
        try {
            val freeBytes = StatFs(applicationContext.filesDir.absolutePath).availableBytes
            val resp = ApiClient.api.heartbeat(token, HeartbeatRequest(
                appVersion = BuildConfig.VERSION_NAME,
                diskFreeBytes = freeBytes,
                currentMediaId = store.currentMediaId,
                fcmToken = store.fcmToken,
                crashCount = store.crashCount
            ))
            // Any difference triggers a sync, not only a newer version, so a stored 7 against a
            // server 6 also enqueues one.
            if (resp.playlistVersion != store.playlistVersion) {
                // Trigger immediate sync
                WorkManager.getInstance(applicationContext)
                    .enqueue(OneTimeWorkRequest.Builder(SyncWorker::class.java).build())
            }
            if (resp.hasPendingCommands) {
                val cmds = ApiClient.api.commands(token)
                for (cmd in cmds) {
                    when (cmd.type) {
                        "SCREENSHOT" -> {
                            // This coroutine runs on an IO thread, so UI work is posted to the
                            // main looper; if no activity is held, the posted block does nothing.
                            android.os.Handler(android.os.Looper.getMainLooper()).post {
                                PlayerActivity.instance?.get()?.captureAndUpload()
                            }
                        }
                        "REBOOT" -> {
                            AppUpdater.reboot(applicationContext) {
                                android.os.Handler(android.os.Looper.getMainLooper()).post {
                                    PlayerActivity.instance?.get()?.recreate()
                                }
                            }
                        }
                        "UPDATE_APP" -> {
                            val payload = cmd.payload ?: mapOf<String, Any?>()
                            val apkUrl = payload["url"] as? String
                            val version = payload["version"] as? String
                            // A missing payload becomes an empty map, so a payload with only a
                            // version and no url starts nothing, yet the command is still
                            // acknowledged below.
                            if (apkUrl != null && apkUrl.isNotBlank()) {
                                // Runs on its own thread so that the heartbeat loop does not wait
                                // for the update.
                                Thread { AppUpdater.updateApp(applicationContext, apkUrl, version) }.start()
                            }
                        }
                        "FORCE_SYNC" -> {
                            WorkManager.getInstance(applicationContext).enqueue(OneTimeWorkRequest.Builder(SyncWorker::class.java).build())
                        }
                        "SLEEP" -> {
                            store.setDisplayOverride("SLEEP")
                        }
                        "WAKE" -> {
                            store.setDisplayOverride("WAKE")
                        }
                        "RESTART" -> {
                            android.os.Handler(android.os.Looper.getMainLooper()).post {
                                PlayerActivity.instance?.get()?.recreate()
                            }
                        }
                    }
                    // Each command is acknowledged once its handler has been dispatched, even if
                    // that is an unknown type or posted UI work that has not run yet; ack failures
                    // are swallowed so the remaining commands still run.
                    try { ApiClient.api.ackCommand(token, cmd.id) } catch (_: Throwable) {}
                }
            }
        } catch (e: Exception) {
            // Failures are ignored; the next heartbeat tries again
        }
    }

    private fun buildNotification(): Notification {
        // Notification channels exist only from API 26, and the notification builder must name the
        // channel there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Lumora prehrávač", NotificationManager.IMPORTANCE_LOW))
        }
        val builder = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            Notification.Builder(this, CHANNEL_ID) else Notification.Builder(this)
        return builder
            .setContentTitle("Lumora prehrávač beží")
            .setContentText("Obrazovka je pripojená k systému")
            .setSmallIcon(android.R.drawable.ic_menu_view)
            .setOngoing(true).build()
    }

    override fun onDestroy() {
        job?.cancel(); super.onDestroy()
    }
    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * START_STICKY asks the system to recreate the service after it is killed, which restarts the
     * loop through onCreate.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    companion object {
        private const val CHANNEL_ID = "signage_heartbeat"
        private const val NOTIF_ID = 1001
        fun start(context: Context) {
            val intent = Intent(context, HeartbeatService::class.java)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                context.startForegroundService(intent)
            else context.startService(intent)
        }
    }
}
