/*
 * JSON command with an id, a type and an optional free-form payload map.
 */
package sk.welviren.player.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceCommand(
    val id: String,
    val type: String,
    val payload: Map<String, Any?>?
)
