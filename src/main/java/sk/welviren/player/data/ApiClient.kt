/*
 * Holds one Retrofit client for SignageApi and the base URL it targets. configure normalizes an
 * entered address and rebuilds the client only when the URL changes or no client exists yet. api
 * builds a client from the current baseUrl on first use. Both fields are volatile, so a new value
 * written by one thread is seen by others.
 */
package sk.welviren.player.data

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object ApiClient {

    private val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    @Volatile private var baseUrl: String = "https://api.player-backend.example/api/v1/"
    @Volatile private var instance: SignageApi? = null

    /**
     * Normalizuje URL backendu: doplní http(s), orezá lomítka a dopočíta /api/v1/.
     *   "https://api.player-backend.example" → "https://api.player-backend.example/api/v1/"
     *   "http://10.0.0.190:3005"             → "http://10.0.0.190:3005/api/v1/"
     *   prázdne                              → default
     */
    fun normalize(input: String): String {
        var u = input.trim()
        if (u.isEmpty()) return "https://api.player-backend.example/api/v1/"
        if (!u.startsWith("http://") && !u.startsWith("https://")) u = "http://$u"
        u = u.trimEnd('/')
        if (!u.endsWith("/api/v1")) u = "$u/api/v1"
        // Retrofit rejects a base URL that lacks a trailing slash.
        return u + "/"
    }

    fun configure(url: String?) {
        val n = if (!url.isNullOrBlank()) normalize(url) else "https://api.player-backend.example/api/v1/"
        // If nothing changed, the existing client is kept.
        if (n == baseUrl && instance != null) return
        baseUrl = n
        instance = build(n)
    }

    fun currentBaseUrl(): String = baseUrl

    private fun build(url: String): SignageApi {
        val client = OkHttpClient.Builder().build()
        return Retrofit.Builder()
            .baseUrl(url)
            .client(client)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(SignageApi::class.java)
    }

    val api: SignageApi
        get() {
            var i = instance
            if (i == null) { i = build(baseUrl); instance = i }
            return i
        }
}
