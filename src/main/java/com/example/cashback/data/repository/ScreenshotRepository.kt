/*
 * Turns an image behind a content Uri into a downscaled JPEG and uploads it for cashback category
 * recognition. prepareScreenshot reads the stream twice: once for bounds only, then for a
 * subsampled decode. It then scales the image so its longest edge is at most MAX_SCREENSHOT_EDGE
 * and compresses it. analyzeScreenshot sends those bytes as a multipart "file" part and maps the
 * returned categories to name/percent pairs inside a Result.
 */
package com.example.cashback.data.repository

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.example.cashback.data.remote.ApiService
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

private const val MAX_SCREENSHOT_EDGE = 1280

private const val JPEG_QUALITY = 85

class ScreenshotRepository(
    private val apiService: ApiService,
    private val contentResolver: ContentResolver,
) {
    suspend fun prepareScreenshot(uri: Uri): ByteArray = withContext(Dispatchers.IO) {
        // Bounds-only decoding allocates no pixels but fills outWidth/outHeight, so the sample
        // size is known before the real decode.
        val sourceOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        val boundsInput = contentResolver.openInputStream(uri)
            ?: error("Не удалось открыть изображение")
        boundsInput.use { input ->
            BitmapFactory.decodeStream(input, null, sourceOptions)
        }

        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = calculateInSampleSize(sourceOptions.outWidth, sourceOptions.outHeight)
        }
        // A fresh stream is needed because the bounds pass consumed and closed the first one.
        val decodeInput = contentResolver.openInputStream(uri)
            ?: error("Не удалось открыть изображение")
        val source = decodeInput.use { input ->
            BitmapFactory.decodeStream(input, null, decodeOptions)
        } ?: error("Не удалось декодировать изображение")

        val scaled = source.scaleToMaxEdge(MAX_SCREENSHOT_EDGE)
        try {
            ByteArrayOutputStream().use { output ->
                scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output)
                output.toByteArray()
            }
        } finally {
            scaled.recycle()
            // scaleToMaxEdge returns the same instance when no scaling happens, so source is
            // recycled separately only when it is a distinct bitmap.
            if (scaled !== source) {
                source.recycle()
            }
        }
    }

    suspend fun analyzeScreenshot(uri: Uri): Result<List<Pair<String, Int>>> = withContext(Dispatchers.IO) {
        // Failures from prepareScreenshot, such as an unopenable Uri, also end up in the returned
        // Result.
        runCatching {
            val bytes = prepareScreenshot(uri)
            val body = bytes.toRequestBody("image/jpeg".toMediaTypeOrNull())
            val part = MultipartBody.Part.createFormData("file", "screenshot.jpg", body)
            val response = apiService.analyzeScreenshot(part)
            // An empty category list counts as failure, and the server's error text is preferred
            // when present.
            if (response.categories.isEmpty()) {
                throw IllegalStateException(response.error ?: "На скриншоте не найдены категории кэшбэка")
            }
            // Percentages are rounded and clamped, so 4.6 becomes 5 and 120.0 becomes 100.
            response.categories.map { category ->
                category.category to category.percent.roundToInt().coerceIn(0, 100)
            }
        }
    }

    /**
     * Halves only while both halves stay at least MAX_SCREENSHOT_EDGE. For example, 5120x3000
     * gives 2 (2560x1500), because the next halving would make the height 750.
     */
    private fun calculateInSampleSize(width: Int, height: Int): Int {
        var sample = 1
        var nextWidth = width
        var nextHeight = height
        while (nextWidth / 2 >= MAX_SCREENSHOT_EDGE && nextHeight / 2 >= MAX_SCREENSHOT_EDGE) {
            nextWidth /= 2
            nextHeight /= 2
            sample *= 2
        }
        return sample
    }

    private fun Bitmap.scaleToMaxEdge(maxEdge: Int): Bitmap {
        val largestEdge = maxOf(width, height)
        if (largestEdge <= maxEdge) return this
        // For example, 2560x1500 gives a scale of 0.5, which produces 1280x750.
        val scale = maxEdge.toFloat() / largestEdge
        return Bitmap.createScaledBitmap(
            this,
            (width * scale).roundToInt(),
            (height * scale).roundToInt(),
            true,
        )
    }
}
