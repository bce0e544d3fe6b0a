/*
 * Moshi JSON model of a sync reply; ads default to empty, while nextSyncAfterSeconds is required.
 */
package sk.welviren.player.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SyncResponse(
    val playlist: SyncPlaylist?,
    val ads: List<AdItem> = emptyList(),
    val display: DisplaySettings? = null,
    val nextSyncAfterSeconds: Int,
    val serverTime: String?
)
