/*
 * Declares the Retrofit HTTP endpoints the device calls, each as a suspend function whose request
 * body and reply pass through the JSON converter. Only pair, announce and announceStatus send no
 * X-Device-Token header. Paths have no leading slash, so they resolve under the base URL's path. A
 * non-2xx reply makes the call throw instead of returning a value.
 */
package sk.welviren.player.data

import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface SignageApi {

    @POST("device/pair")
    suspend fun pair(@Body body: PairRequest): PairResponse

    @GET("device/sync")
    suspend fun sync(@Header("X-Device-Token") token: String): SyncResponse

    @POST("device/heartbeat")
    suspend fun heartbeat(
        @Header("X-Device-Token") token: String,
        @Body body: HeartbeatRequest,
    ): HeartbeatResponse

    @POST("device/playback-logs")
    suspend fun playbackLogs(
        @Header("X-Device-Token") token: String,
        @Body body: PlaybackLogsRequest,
    ): Map<String, Any?>

    /**
     * Sent as multipart form data, so the caller must build the part with its field name, file
     * name and media type.
     */
    @Multipart
    @POST("device/screenshot")
    suspend fun uploadScreenshot(
        @Header("X-Device-Token") token: String,
        @Part file: MultipartBody.Part,
    ): Map<String, Any?>

    @POST("device/announce")
    suspend fun announce(@Body body: AnnounceRequest): AnnounceResponse

    /**
     * Identifies the device by the code query parameter rather than by a token header.
     */
    @GET("device/announce-status")
    suspend fun announceStatus(@Query("code") code: String): AnnounceStatusResponse

    @GET("device/commands")
    suspend fun commands(@Header("X-Device-Token") token: String): List<DeviceCommand>

    /**
     * The id is placed in the path, so id 42 calls device/commands/42/ack.
     */
    @POST("device/commands/{id}/ack")
    suspend fun ackCommand(
        @Header("X-Device-Token") token: String,
        @Path("id") id: String,
    ): Map<String, Any?>

    @GET("device/emergency")
    suspend fun emergency(@Header("X-Device-Token") token: String): EmergencyResponse

    @GET("device/ticker")
    suspend fun ticker(@Header("X-Device-Token") token: String): TickerResponse

    /**
     * Sends no body; the reply's filled flag tells whether the slot was filled.
     */
    @POST("device/programmatic/request")
    suspend fun programmaticRequest(@Header("X-Device-Token") token: String): ProgFillResponse

    @POST("device/programmatic/pop")
    suspend fun programmaticPop(
        @Header("X-Device-Token") token: String,
        @Body body: ProgPopRequest,
    ): Map<String, Any?>
}
