package sk.welviren.player.data

import com.squareup.moshi.JsonClass

/**
 * Health report sent with every heartbeat; the optional fields go up as null when unknown.
 */
@JsonClass(generateAdapter = true)
data class HeartbeatRequest(
    val appVersion: String,
    val diskFreeBytes: Long,
    val currentMediaId: String?,
    val fcmToken: String?,
    val crashCount: Int,
)
