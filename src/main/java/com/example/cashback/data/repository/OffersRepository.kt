/*
 * Wraps the three offer calls on ApiService so each runs on the IO dispatcher and returns a Result
 * instead of throwing. Any Exception from the service becomes Result.failure carrying that same
 * exception unchanged.
 */
package com.example.cashback.data.repository

import com.example.cashback.data.remote.ApiService
import com.example.cashback.data.remote.response.OfferResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OffersRepository(private val apiService: ApiService) {

    suspend fun getOffers(): Result<List<OfferResponse>> = withContext(Dispatchers.IO) {
        try {
            val offers = apiService.getOffers()
            Result.success(offers)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The Unit result only signals completion. Whatever the service call returns is dropped, and
     * the same holds for orderOffer below.
     */
    suspend fun dismissOffer(offerId: Int): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            apiService.dismissOffer(offerId)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun orderOffer(offerId: Int): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            apiService.orderOffer(offerId)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
