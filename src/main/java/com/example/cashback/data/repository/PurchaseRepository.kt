/*
 * Adapts the ApiService calls for purchases, nearby shops, stats, MCC and history into suspend
 * functions that switch to Dispatchers.IO and report outcomes as Result. Three methods (total
 * cashback, period stats and history) replace the caught exception with a new one carrying a short
 * message: the HTTP status code, a fixed network text for IOException, or the original message.
 * The other methods pass the caught exception through unchanged. Two methods also touch the shared
 * AppDataCache: history is overwritten on every successful load, and the bank catalog is read from
 * the cache first and fetched only when the cache holds nothing.
 */
package com.example.cashback.data.repository

import com.example.cashback.data.cache.AppDataCache
import com.example.cashback.data.model.NearbyShop
import com.example.cashback.data.remote.ApiService
import com.example.cashback.data.remote.PurchaseUpdateResponse
import com.example.cashback.data.remote.request.PurchaseRequest
import com.example.cashback.data.remote.response.BestCardResponse
import com.example.cashback.data.remote.response.PeriodStatsResponse
import com.example.cashback.data.remote.response.PurchaseHistoryResponse
import com.example.cashback.data.remote.response.PurchaseResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import java.io.IOException

/**
 * A fixed radius value sent with every nearby-shop request; callers cannot change it.
 */
const val NEARBY_RADIUS_METERS = 1000.0

/**
 * A fixed maximum count, sent as limit with every nearby-shop request.
 */
const val NEARBY_LIMIT = 20

class PurchaseRepository(private val apiService: ApiService) {
    suspend fun getNearbyShops(
        userId: Int,
        latitude: Double?,
        longitude: Double?
    ): Result<List<NearbyShop>> = withContext(Dispatchers.IO) {
        try {
            // A missing coordinate yields an empty list rather than a failure, and no request is
            // made without both values.
            if (latitude == null || longitude == null) {
                return@withContext Result.success(emptyList())
            }
            val response = apiService.getNearbyShops(
                lat = latitude,
                lon = longitude,
                radius = NEARBY_RADIUS_METERS,
                limit = NEARBY_LIMIT
            )
            // Maps each response item to NearbyShop. toInt truncates the distance toward zero, so
            // 999.9 becomes 999, and a null distance stays null.
            val mapped = response.map { shop ->
                NearbyShop(
                    id = shop.shop_id,
                    name = shop.shop_name,
                    category = shop.category,
                    mcc = shop.mcc,
                    distance = shop.distance?.toInt(),
                    latitude = shop.latitude,
                    longitude = shop.longitude
                )
            }
            Result.success(mapped)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getTotalCashback(userId: Int): Result<Double> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.getTotalCashback(userId)
            // Only the total_cashback field of the response is returned.
            Result.success(response.total_cashback)
        } catch (e: HttpException) {
            // Replaces the HttpException with a plain Exception whose message holds just the
            // status code, for example 404. The original exception is not attached as a cause.
            Result.failure(Exception("Ошибка сервера: ${e.code()}"))
        } catch (e: IOException) {
            Result.failure(Exception("Ошибка сети"))
        } catch (e: Exception) {
            // Any other exception keeps only its message, with a fixed fallback text when the
            // message is null.
            Result.failure(Exception(e.message ?: "Неизвестная ошибка"))
        }
    }

    suspend fun getStatsByPeriod(
        userId: Int,
        periodType: String
    ): Result<PeriodStatsResponse> = withContext(Dispatchers.IO) {
        try {
            // Arguments go to the service as periodType then userId, the reverse of this method's
            // parameter order.
            val response = apiService.getStatsByPeriod(periodType, userId)
            Result.success(response)
        } catch (e: HttpException) {
            Result.failure(Exception("Ошибка сервера: ${e.code()}"))
        } catch (e: IOException) {
            Result.failure(Exception("Ошибка сети"))
        } catch (e: Exception) {
            Result.failure(Exception(e.message ?: "Неизвестная ошибка"))
        }
    }

    suspend fun getBestCardForMcc(mcc: String): Result<BestCardResponse> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.getBestCardForMcc(mcc)
            Result.success(response)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun savePurchase(
        shopId: Int,
        mcc: String,
        amount: Double?
    ): Result<PurchaseResponse> = withContext(Dispatchers.IO) {
        try {
            // amount may be null and is passed into the request as is.
            val request = PurchaseRequest(
                shop_id = shopId,
                mcc = mcc,
                amount = amount
            )
            val response = apiService.savePurchase(request)
            Result.success(response)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getMccPrecision(shopId: Int): Result<ApiService.MccPrecisionResponse> =
        withContext(Dispatchers.IO) {
            try {
                Result.success(apiService.getMccPrecision(shopId))
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    suspend fun overrideMcc(
        shopId: Int,
        mccUser: String
    ): Result<ApiService.MccOverrideResponse> =
        withContext(Dispatchers.IO) {
            try {
                // Builds the MccOverrideCreate body from the two parameters and returns the
                // service's response on success.
                Result.success(
                    apiService.overrideMcc(
                        ApiService.MccOverrideCreate(
                            shop_id = shopId,
                            mcc_user = mccUser
                        )
                    )
                )
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    suspend fun getHistory(
        startDate: String,
        endDate: String,
        bank: String? = null,
        category: String? = null
    ): Result<PurchaseHistoryResponse> = withContext(Dispatchers.IO) {
        try {
            val data = apiService.getPurchaseHistory(
                startDate = startDate,
                endDate = endDate,
                bank = bank,
                category = category
            )
            // The cache is written only after a successful fetch, so a failed request leaves the
            // previously cached history in place. The filters are not stored alongside it, so the
            // cache holds whichever filtered result was loaded last.
            AppDataCache.history.value = data
            Result.success(data)
        } catch (e: HttpException) {
            Result.failure(Exception("Ошибка сервера: ${e.code()}"))
        } catch (e: IOException) {
            Result.failure(Exception("Ошибка сети"))
        } catch (e: Exception) {
            Result.failure(Exception(e.message ?: "Неизвестная ошибка"))
        }
    }

    suspend fun updatePurchase(id: Int, price: Double): Result<PurchaseUpdateResponse> =
        withContext(Dispatchers.IO) {
            try {
                val response = apiService.updatePurchase(id, price)
                Result.success(response)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    suspend fun deletePurchase(id: Int): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // The response content is dropped; success only means the call did not throw.
            apiService.deletePurchase(id)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getBanksAndCategories(): Result<Map<String, List<String>>> = withContext(Dispatchers.IO) {
        try {
            // Serve the cached catalog if it was already loaded
            AppDataCache.banksCatalog.value?.let {
                return@withContext Result.success(it)
            }
            val catalog = apiService.getBanksCatalog()
            // The catalog is stored before returning so later calls hit the cache. If the request
            // fails, nothing is cached and the next call tries the network again.
            AppDataCache.banksCatalog.value = catalog
            Result.success(catalog)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
