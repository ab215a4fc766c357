/*
 * Finds the device's coordinates by trying three sources in turn and caches the first success in
 * AppLocation. resolveUserLocation checks permission, then waits up to five seconds for a live fix
 * from whichever of the GPS and network providers are enabled. Next it asks the fused provider for
 * its last location, and last it reads the system's last known network or GPS location. Each
 * helper returns null on failure so the next source is tried. In the live request, the location
 * listener, the timeout and cancellation share one atomic flag and one handler so the coroutine
 * resumes at most once.
 */
package com.example.cashback.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

private const val TAG = "LocationUtils"

/**
 * Either fine or coarse location counts as permission, so coarse alone is enough to proceed.
 */
fun hasLocationPermission(context: Context): Boolean {
    return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
}

// Tries a fresh fix first, then the fused provider's last location, then the system's last known one.
suspend fun resolveUserLocation(context: Context): Pair<Double, Double>? = withContext(Dispatchers.IO) {
    // Without permission no source is queried and AppLocation keeps its previous value.
    if (!hasLocationPermission(context)) return@withContext null

    // A null here means either no provider was enabled or no fix arrived within five seconds.
    val fresh = requestFreshLocation(context, timeoutMs = 5000L)
    if (fresh != null) {
        // Each branch writes the shared cache before returning, so AppLocation holds whichever
        // source answered.
        AppLocation.update(fresh.latitude, fresh.longitude)
        return@withContext fresh.latitude to fresh.longitude
    }

    val fused = fusedLastLocation(context)
    if (fused != null) {
        AppLocation.update(fused.latitude, fused.longitude)
        return@withContext fused.latitude to fused.longitude
    }

    val last = lastKnownNetworkLocation(context)
    if (last != null) {
        AppLocation.update(last.latitude, last.longitude)
        return@withContext last.latitude to last.longitude
    }

    // All three sources failed, so the cache is left as it was.
    null
}

/**
 * Registers one listener with every enabled provider on the main looper and resumes with the first
 * fix, or with null after timeoutMs.
 */
private suspend fun requestFreshLocation(ctx: Context, timeoutMs: Long): Location? = withContext(Dispatchers.IO) {
    return@withContext suspendCancellableCoroutine { cont ->
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = mutableListOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        // Disabled providers are dropped; for example, with only network on, the list becomes just
        // the network provider.
        providers.removeAll { !lm.isProviderEnabled(it) }
        // With no provider enabled there is nothing to wait for, so the caller falls through at
        // once.
        if (providers.isEmpty()) {
            cont.resume(null)
            return@suspendCancellableCoroutine
        }

        // Shared by the listener and the timeout so that whichever fires first wins; resuming the
        // continuation a second time would throw.
        val done = AtomicBoolean(false)
        // Handler on the main looper that carries the timeout; its queue is cleared on success and
        // on cancellation.
        val handler = Handler(Looper.getMainLooper())

        val listener = object : LocationListener {
            override fun onLocationChanged(loc: Location) {
                if (done.compareAndSet(false, true)) {
                    providers.forEach { p ->
                        try { lm.removeUpdates(this) } catch (_: Throwable) {}
                    }
                    // Drops the pending timeout so it does not run after a fix has been delivered.
                    handler.removeCallbacksAndMessages(null)
                    cont.resume(loc)
                }
            }
            @Deprecated("Deprecated in API 29+")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }

        // An interval of 0 and a distance of 0 ask for updates as soon as possible; registration
        // errors are swallowed, so a failing provider simply never reports.
        providers.forEach { p ->
            try { lm.requestLocationUpdates(p, 0L, 0f, listener, Looper.getMainLooper()) } catch (_: Throwable) {}
        }

        // Give up with null if no fix arrives within the timeout.
        handler.postDelayed({
            // This branch loses the race if a fix already arrived, and then it does nothing.
            if (done.compareAndSet(false, true)) {
                providers.forEach { p ->
                    try { lm.removeUpdates(listener) } catch (_: Throwable) {}
                }
                cont.resume(null)
            }
        }, timeoutMs)

        // On caller cancellation, location updates and the pending timeout are torn down so the
        // listener does not outlive the coroutine.
        cont.invokeOnCancellation {
            providers.forEach { p ->
                try { lm.removeUpdates(listener) } catch (_: Throwable) {}
            }
            handler.removeCallbacksAndMessages(null)
        }
    }
}

/**
 * Returns the fused provider's cached location; a successful task with no cached fix, a failed
 * task or any thrown exception all give null.
 */
private suspend fun fusedLastLocation(ctx: Context): Location? = try {
    suspendCancellableCoroutine { cont ->
        val client = LocationServices.getFusedLocationProviderClient(ctx)
        val task = client.lastLocation
        task.addOnSuccessListener { cont.resume(it) }
        task.addOnFailureListener { cont.resume(null) }
    }
} catch (e: Exception) {
    Log.w(TAG, "fusedLastLocation failed", e)
    null
}

/**
 * Prefers the network provider's last known location and falls back to GPS; permission and other
 * errors are logged and become null.
 */
private fun lastKnownNetworkLocation(ctx: Context): Location? =
    try {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            ?: lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
    } catch (e: SecurityException) {
        Log.w(TAG, "lastKnownNetworkLocation security", e)
        null
    } catch (e: Exception) {
        Log.w(TAG, "lastKnownNetworkLocation failed", e)
        null
    }
