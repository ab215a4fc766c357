package com.example.cashback.data.repository

/**
 * Nearby radius in meters; 1000.0 is 1 km.
 */
const val NEARBY_RADIUS_METERS = 1000.0

/**
 * Most nearby results to take.
 */
const val NEARBY_LIMIT = 20
