/*
 * Holds a heartbeat reply read from JSON by a Moshi-generated adapter; playlistId and serverTime
 * may be null.
 */
package sk.welviren.player.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HeartbeatResponse(
    val playlistId: String?,
    val playlistVersion: Int,
    val hasPendingCommands: Boolean,
    val serverTime: String?,
)
