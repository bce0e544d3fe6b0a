/*
 * Moshi JSON model of one ad entry; startTime, endTime and checksum may be null.
 */
package sk.welviren.player.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AdItem(
    val campaignId: String,
    val mediaId: String,
    val type: String,
    val durationMs: Int,
    val frequencyMin: Int,
    val startTime: String?,
    val endTime: String?,
    val checksum: String?,
    val downloadUrl: String
)
