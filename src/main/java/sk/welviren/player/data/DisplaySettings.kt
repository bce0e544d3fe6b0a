package sk.welviren.player.data

import com.squareup.moshi.JsonClass

/**
 * Screen layout from sync; no zones means the media fills the screen.
 */
@JsonClass(generateAdapter = true)
data class DisplaySettings(val zones: List<Zone> = emptyList())
