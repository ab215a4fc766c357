/*
 * Shows an image from a backend URL, with an in-memory byte cache in front of the network.
 * produceState loads in a coroutine, trying AppDataCache.offerImages first and then
 * RetrofitClient.fetchBytes. The body draws the decoded bitmap, or else the fallback painter, or
 * else nothing.
 */
package com.example.cashback.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import com.example.cashback.data.cache.AppDataCache
import com.example.cashback.data.remote.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun BackendImage(
    imageUrl: String,
    contentDescription: String?,
    fallback: Painter?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit
) {
    // Keyed on imageUrl, so a new URL restarts loading. It starts at null, so the first frames
    // show the fallback.
    val loaded: ImageBitmap? by produceState<ImageBitmap?>(initialValue = null, imageUrl) {
        // An empty URL skips both cache and network, which leaves the fallback visible.
        if (imageUrl.isEmpty()) {
            value = null
        } else {
            val absoluteUrl = RetrofitClient.absoluteUrl(imageUrl)
            // сначала пробуем кэш
            value = AppDataCache.offerImages[absoluteUrl]?.let { decode(it) }
            // потом тянем с сервера
            if (value == null) {
                // If the fetch returns null or the bytes fail to decode, value stays null and the
                // fallback remains. Fetched bytes are cached before they are decoded.
                value = withContext(Dispatchers.IO) {
                    RetrofitClient.fetchBytes(absoluteUrl)?.also { bytes ->
                        AppDataCache.offerImages.put(absoluteUrl, bytes)
                    }?.let { decode(it) }
                }
            }
        }
    }

    when {
        // The !! is needed because a delegated property cannot be smart-cast.
        loaded != null -> Image(bitmap = loaded!!, contentDescription = contentDescription, modifier = modifier, contentScale = contentScale)
        fallback != null -> Image(painter = fallback, contentDescription = contentDescription, modifier = modifier, contentScale = contentScale)
        // ничего не рисуем, пока нет превью
    }
}

/**
 * BitmapFactory returns null for bytes it cannot decode.
 */
private fun decode(bytes: ByteArray): ImageBitmap? =
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
