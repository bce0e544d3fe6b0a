package sk.welviren.player.data

import com.squareup.moshi.JsonClass

/**
 * alert is null when no emergency is active.
 */
@JsonClass(generateAdapter = true)
data class EmergencyResponse(val alert: EmergencyAlertDto? = null)

@JsonClass(generateAdapter = true)
data class EmergencyAlertDto(
    val category: String?,
    val headline: String?,
    val message: String?,
    val instruction: String?,
)
