package sk.welviren.player.ui

import java.io.ByteArrayOutputStream
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import sk.welviren.player.data.ApiClient

/**
 * Encodes [bitmap] as PNG and uploads it as the multipart "file" part of a screenshot upload.
 */
suspend fun uploadBitmapScreenshot(token: String, bitmap: android.graphics.Bitmap) = run {
    val bytes = ByteArrayOutputStream().use {
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 90, it); it.toByteArray()
    }
    val body = bytes.toRequestBody("image/png".toMediaType())
    val part = MultipartBody.Part.createFormData("file", "screenshot.png", body)
    ApiClient.api.uploadScreenshot(token, part)
}
