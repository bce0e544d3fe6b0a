/*
 * The body for playbackLogs: a JSON object holding the list of entries under logs.
 */
package sk.welviren.player.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PlaybackLogsRequest(val logs: List<PlaybackLogItem>)
