/*
 * Uploads one batch of playback log items as a single request.
 */
package sk.welviren.player.ui

import sk.welviren.player.data.ApiClient
import sk.welviren.player.data.PlaybackLogItem
import sk.welviren.player.data.PlaybackLogsRequest

/**
 * The server's reply comes back as a raw key-value map, and errors propagate.
 */
suspend fun sendPlaybackLogs(token: String, batch: List<PlaybackLogItem>): Map<String, Any?> =
    ApiClient.api.playbackLogs(token, PlaybackLogsRequest(batch))
