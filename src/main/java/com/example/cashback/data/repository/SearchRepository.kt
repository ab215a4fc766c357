package com.example.cashback.data.repository

import com.example.cashback.data.cache.AppDataCache
import com.example.cashback.data.remote.ApiService
import com.example.cashback.data.remote.response.SearchResultResponse
import com.example.cashback.data.remote.response.SuggestionResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every method runs its call on Dispatchers.IO and returns exceptions as Result.failure instead of
 * throwing.
 */
class SearchRepository(
    private val apiService: ApiService
) {

    // Live search suggestions. latitude/longitude are optional and passed
    // through to the backend when provided.
    suspend fun getSuggestions(
        query: String,
        latitude: Double? = null,
        longitude: Double? = null,
    ): Result<List<SuggestionResponse>> =
        withContext(Dispatchers.IO) {
            try {
                val response = apiService.getSearchSuggestions(query, latitude, longitude)
                Result.success(response)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    // Full search. latitude/longitude are passed through to the backend.
    suspend fun searchShops(
        query: String,
        latitude: Double?,
        longitude: Double?,
    ): Result<List<SearchResultResponse>> =
        withContext(Dispatchers.IO) {
            try {
                val response = apiService.searchShops(query, latitude, longitude)
                Result.success(response)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    // Known banks & categories. Served from the shared cache when present;
    // otherwise fetched from the API and stored in the cache.
    suspend fun getBanksAndCategories(): Result<Map<String, List<String>>> =
        withContext(Dispatchers.IO) {
            try {
                val cached = AppDataCache.banksCatalog.value
                // A cached map is returned as is, with no network call; nothing here refreshes it.
                if (cached != null) return@withContext Result.success(cached)
                // The cache is written only after a successful fetch, so a failed call leaves it
                // empty and the next call goes to the API again.
                Result.success(apiService.getBanksCatalog().also { AppDataCache.banksCatalog.value = it })
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
}
