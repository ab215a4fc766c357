/*
 * Process-wide holder of the last resolved coordinates, null until first updated.
 */
package com.example.cashback.utils

object AppLocation {
    var latitude: Double? = null
    var longitude: Double? = null

    fun update(lat: Double, lon: Double) {
        latitude = lat
        longitude = lon
    }
}
