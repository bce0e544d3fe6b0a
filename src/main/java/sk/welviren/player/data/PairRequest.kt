/*
 * Carries a pairing code and optional device details, written as JSON by Moshi; platform defaults
 * to "android" when not given.
 */
package sk.welviren.player.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PairRequest(
    val pairingCode: String,
    val deviceModel: String?,
    val screenWidth: Int?,
    val screenHeight: Int?,
    val appVersion: String?,
    val platform: String = "android",
)
