/*
 * Moshi JSON model of the ticker feed; items and text are required, while flags, speed, colors and
 * news fall back to defaults when omitted.
 */
package sk.welviren.player.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TickerResponse(
    val items: List<String>,
    val text: String,
    val enabled: Boolean = true,
    val showClock: Boolean = true,
    val speed: Int = 60,
    val bgColor: String = "#0F1420",
    val textColor: String = "#E7ECF5",
    val weather: String? = null,
    val news: List<String> = emptyList(),
    val nameday: String? = null,
    val rates: String? = null,
    val updatedAt: String?
)
