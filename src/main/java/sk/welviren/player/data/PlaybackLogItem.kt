/*
 * One playback entry for upload; only playedAt is required, and campaignId defaults to null.
 */
package sk.welviren.player.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PlaybackLogItem(
    val mediaId: String?,
    val playlistId: String?,
    val playedAt: String,
    val durationMs: Int?,
    val campaignId: String? = null,
)
