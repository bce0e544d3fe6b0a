package sk.welviren.player.system

import android.app.admin.DeviceAdminReceiver

/**
 * Device-admin component.
 */
class SignageAdminReceiver : DeviceAdminReceiver()
