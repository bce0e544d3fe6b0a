package sk.welviren.player

import android.os.Looper
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds, failing after [seconds] of real time. */
fun waitUntil(seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < end) { "condition not reached in $seconds s" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Moves the main looper's clock on by [ms], running what falls due. */
fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)

/** A mockwebserver on 127.0.0.1 answering by [route]; [seen] keeps every request, as path and body. */
class Backend(route: (RecordedRequest) -> MockResponse) {
    val seen: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()
    val server = MockWebServer().apply {
        dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                seen += "${request.method} ${request.path} ${request.body.clone().readUtf8()}"
                return route(request)
            }
        }
        start(java.net.InetAddress.getByName("127.0.0.1"), 0)
    }
    fun url(path: String = "/") = server.url(path).toString()
    fun sent(prefix: String) = seen.filter { it.startsWith(prefix) }
}

/** Parameters for running a worker's doWork directly, as WorkManager would hand them in. */
fun workerParams() = androidx.work.WorkerParameters(
    java.util.UUID.randomUUID(), androidx.work.Data.EMPTY, emptyList(), androidx.work.WorkerParameters.RuntimeExtras(), 0, 0,
    java.util.concurrent.Executors.newSingleThreadExecutor(),
    androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(java.util.concurrent.Executors.newSingleThreadExecutor()),
    androidx.work.WorkerFactory.getDefaultWorkerFactory(), { _, _, _ -> error("unused") }, { _, _, _ -> error("unused") })

fun sha256(bytes: ByteArray) =
    java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
