/*
 * Makes the same ticker call as fetchTickerForFillZones and returns it unchanged.
 */
package sk.welviren.player.ui

import sk.welviren.player.data.ApiClient
import sk.welviren.player.data.TickerResponse

suspend fun refreshTickerResponse(token: String): TickerResponse = ApiClient.api.ticker(token)
