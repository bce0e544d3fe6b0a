/*
 * Sets up the process when the application starts. onCreate resets the stored crash count after a
 * version change. It then installs two restart paths and points ApiClient at the saved server URL.
 * Last, it enqueues the two periodic workers. The restart paths are an uncaught-exception handler
 * and a main-thread watchdog. Both add to the crash count, set a one-shot alarm that relaunches
 * the launch activity, and kill the process.
 */
package sk.welviren.player

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess
import sk.welviren.player.data.ApiClient
import sk.welviren.player.data.DeviceStore
import sk.welviren.player.work.HeartbeatWorker
import sk.welviren.player.work.SyncWorker

class SignageApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Reset crash count pri zmene verzie
        try {
            val s = DeviceStore(this)
            // The stored version is compared with the build version, so the count resets only on
            // the first start of a new version. Any store failure just skips the reset.
            if (s.lastVersion != BuildConfig.VERSION_NAME) {
                s.crashCount = 0
                s.lastVersion = BuildConfig.VERSION_NAME
            }
        } catch (_: Exception) {}
        installWatchdog()
        startAnrWatchdog()
        // If the stored URL is null or blank, configure uses the default base URL.
        ApiClient.configure(DeviceStore(this).serverUrl)  // obnov uložený server URL
        schedulePeriodicWork()
    }

    private fun scheduleRestart(delayMs: Long) {
        try {
            val intent = packageManager.getLaunchIntentForPackage(packageName)
            if (intent != null) {
                // FLAG_CANCEL_CURRENT cancels a pending intent left by an earlier call with
                // request code 0, so its alarm cannot fire a second relaunch.
                val pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                val alarm = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // An RTC alarm fires at wall-clock time and does not wake the device, for example
                // two seconds after a crash.
                alarm.set(AlarmManager.RTC, System.currentTimeMillis() + delayMs, pending)
            }
        } catch (_: Exception) {}
    }

    /** Globálny crash handler – pri páde aplikácie nastaví restart o 2 s */
    private fun installWatchdog() {
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The crash is counted and the restart is set before the previous handler runs, because
        // that handler may end the process. killProcess and exitProcess end it if the handler
        // returns.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try { DeviceStore(this).incrementCrashCount() } catch (_: Exception) {}
            scheduleRestart(2000)
            defaultHandler?.uncaughtException(thread, throwable)
            android.os.Process.killProcess(android.os.Process.myPid())
            exitProcess(1)
        }
    }

    /** ANR watchdog – ak hlavné vlákno neodpovie 10 s, reštartuj */
    private fun startAnrWatchdog() {
        val mainHandler = Handler(Looper.getMainLooper())
        val watcher = Thread {
            while (true) {
                // A new flag each round means a late reply to an earlier round cannot mark this
                // round as answered.
                val responded = AtomicBoolean(false)
                mainHandler.post { responded.set(true) }
                // If the watcher is interrupted, it stops without a restart.
                try { Thread.sleep(10_000) } catch (_: InterruptedException) { return@Thread }
                // If the posted runnable has not run after ten seconds, the main looper is taken
                // to be blocked.
                if (!responded.get()) {
                    Log.e("Watchdog", "ANR: hlavné vlákno zablokované > 10 s – reštartujem")
                    try { DeviceStore(this).incrementCrashCount() } catch (_: Exception) {}
                    scheduleRestart(1000)
                    android.os.Process.killProcess(android.os.Process.myPid())
                    return@Thread
                }
            }
        }
        // As a daemon thread, the watcher does not keep the JVM running.
        watcher.isDaemon = true
        watcher.name = "anr-watchdog"
        watcher.start()
    }

    private fun schedulePeriodicWork() {
        val wm = WorkManager.getInstance(this)
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // KEEP leaves an already enqueued request under the same name unchanged, so running this
        // on every start does not reset the 15-minute schedule.
        wm.enqueueUniquePeriodicWork(
            "heartbeat", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(HeartbeatWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(constraints).build()
        )
        wm.enqueueUniquePeriodicWork(
            "sync", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(SyncWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(constraints).build()
        )
    }
}
