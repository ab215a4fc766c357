/*
 * Keeps the last position and a list of nearby shops in private SharedPreferences. Shops are
 * stored as Gson JSON and coordinates as raw double bits. init must run first: until it does,
 * saves do nothing and loads return null. All reads and writes switch to the IO dispatcher.
 */
package com.example.cashback.data.local

import android.content.Context
import android.content.SharedPreferences
import com.example.cashback.data.model.NearbyShop
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object GeoCache {

    private const val PREFS_NAME = "geo_cache"
    private const val KEY_LATITUDE = "last_latitude"
    private const val KEY_LONGITUDE = "last_longitude"
    private const val KEY_NEARBY_SHOPS = "nearby_shops"

    private val gson = Gson()
    private val shopsType = object : TypeToken<List<NearbyShop>>() {}.type

    private var prefs: SharedPreferences? = null

    /**
     * Only the first call has any effect. Using the application context keeps the preferences from
     * holding on to an activity.
     */
    fun init(context: Context) {
        if (prefs == null) {
            prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }
    }

    /**
     * SharedPreferences has no double type, so each coordinate is stored as its long bit pattern,
     * which round-trips exactly. apply writes to disk asynchronously.
     */
    suspend fun savePosition(latitude: Double, longitude: Double) = withContext(Dispatchers.IO) {
        prefs?.edit()
            ?.putLong(KEY_LATITUDE, latitude.toRawBits())
            ?.putLong(KEY_LONGITUDE, longitude.toRawBits())
            ?.apply()
    }

    suspend fun loadPosition(): Pair<Double, Double>? = withContext(Dispatchers.IO) {
        val preferences = prefs ?: return@withContext null
        // Returns null unless both coordinates are present, so a lone latitude or longitude is
        // never paired with a default.
        if (!preferences.contains(KEY_LATITUDE) || !preferences.contains(KEY_LONGITUDE)) return@withContext null
        val lat = Double.fromBits(preferences.getLong(KEY_LATITUDE, 0L))
        val lng = Double.fromBits(preferences.getLong(KEY_LONGITUDE, 0L))
        // (0, 0) is treated as no saved position
        if (lat == 0.0 && lng == 0.0) return@withContext null
        lat to lng
    }

    suspend fun saveShops(shops: List<NearbyShop>) = withContext(Dispatchers.IO) {
        prefs?.edit()?.putString(KEY_NEARBY_SHOPS, gson.toJson(shops, shopsType))?.apply()
    }

    suspend fun loadShops(): List<NearbyShop>? = withContext(Dispatchers.IO) {
        val raw = prefs?.getString(KEY_NEARBY_SHOPS, null) ?: return@withContext null
        // Returns null for JSON that fails to parse or for an empty list, so callers get a single
        // "nothing cached" case.
        runCatching { gson.fromJson<List<NearbyShop>>(raw, shopsType) }
            .getOrNull()
            ?.takeIf { it.isNotEmpty() }
    }
}
