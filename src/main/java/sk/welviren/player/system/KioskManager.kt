package sk.welviren.player.system

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context

object KioskManager {
    fun enable(activity: Activity) {
        val dpm = activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(activity, SignageAdminReceiver::class.java)
        try {
            // Only the device owner may allow lock task packages. Otherwise kiosk mode is silently
            // skipped.
            if (dpm.isDeviceOwnerApp(activity.packageName)) {
                // Listing this package lets startLockTask pin the app without asking the user.
                dpm.setLockTaskPackages(admin, arrayOf(activity.packageName))
                // Keep the home button and the power menu available in lock task mode
                dpm.setLockTaskFeatures(admin,
                    DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS or
                    DevicePolicyManager.LOCK_TASK_FEATURE_HOME
                )
                activity.startLockTask()
            }
        } catch (_: Exception) {
            // Lock task unavailable — keep running without kiosk mode
        }
    }

    fun disable(activity: Activity) {
        // Errors are ignored so this can be called whatever the current lock task state.
        try { activity.stopLockTask() } catch (_: Exception) {}
    }
}
