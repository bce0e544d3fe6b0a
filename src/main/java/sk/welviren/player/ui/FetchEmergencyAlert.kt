/*
 * Returns the server's emergency alert for the token, or null when none.
 */
package sk.welviren.player.ui

import sk.welviren.player.data.ApiClient
import sk.welviren.player.data.EmergencyAlertDto

suspend fun fetchEmergencyAlert(token: String): EmergencyAlertDto? =
    ApiClient.api.emergency(token).alert
