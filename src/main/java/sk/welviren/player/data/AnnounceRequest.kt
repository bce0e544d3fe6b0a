/*
 * Request body describing this screen; platform defaults to "android".
 */
package sk.welviren.player.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AnnounceRequest(
    val deviceModel: String?,
    val screenWidth: Int?,
    val screenHeight: Int?,
    val platform: String = "android"
)
